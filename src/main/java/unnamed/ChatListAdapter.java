/*
 * Binds ContactShowInfo rows into one layout and reuses recycled views. Avatars load through
 * Glide, with the default avatar shown while loading and after a failure.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.common.ContactShowInfo;

import java.util.List;

/** Conversation rows: avatar, name, last message, time and the unread count (hidden at 0). */
public class ChatListAdapter extends ArrayAdapter<ContactShowInfo> {
    /**
     * The layout id that is inflated for every new row.
     */
    public final int resource;

    public ChatListAdapter(Context context, int resource, List<ContactShowInfo> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches the returned view itself.
            convertView = LayoutInflater.from(getContext()).inflate(this.resource, parent, false);
        }
        // Every field is set again on each call, because a recycled view still shows the previous
        // row's data.
        ContactShowInfo item = getItem(position);
        Glide.with(getContext()).load(item.getHeadImage()).placeholder(R.drawable.default_useravatar)
                .error(R.drawable.default_useravatar).into((ImageView) convertView.findViewById(R.id.iv_head));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getUsername());
        ((TextView) convertView.findViewById(R.id.tv_msg)).setText(item.getLastMsg());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(item.getLastMsgTime());
        TextView unread = convertView.findViewById(R.id.tv_unread);
        // isRead() is an int used as the unread count: 2 shows the badge with "2", and 0 sets the
        // badge to GONE.
        unread.setText(String.valueOf(item.isRead()));
        unread.setVisibility(item.isRead() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
