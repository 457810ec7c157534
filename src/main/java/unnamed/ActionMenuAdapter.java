/*
 * Adapter for a set of chat attachment actions, each an ActionItem drawn with an icon and a name.
 * Each row's click is routed by the item's numeric type to a method of ActivityChat, so the
 * hosting context must be that activity. Rows are recycled through a ViewHolder kept in the view's
 * tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.activity.ActivityChat;

import java.util.ArrayList;

public class ActionMenuAdapter extends BaseAdapter {
	public ArrayList<ActionItem> items=new ArrayList<ActionItem>();

	public ActivityChat activity;
	public LayoutInflater inflater;
	public ActionMenuAdapter(Context context,ArrayList<ActionItem> items) {
		// The cast throws ClassCastException unless the context is an ActivityChat, because the
		// click handlers call its methods directly.
		this.activity=(ActivityChat) context;
		this.inflater =  LayoutInflater.from(context);
		// A null list leaves the empty list from the field initializer, so getCount returns 0
		// instead of failing.
		if(items!=null){
			this.items=items;
		}
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row is inflated and given a holder as its tag; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_app_userdef,null);
			holder.icon = convertView
					.findViewById(R.id.iv_icon);
			holder.name = convertView
					.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ActionItem item=items.get(position);
		if(item!=null) {
			holder.icon.setBackgroundResource(item.getIconResId());
			holder.name.setText(item.getName());
			// The listener is set again on every bind, so a recycled row acts for its current
			// item. Types 1, 2, 7 and 10 call takePhoto, pickFromAlbum, openZj and sendRedPacket;
			// any other type does nothing on click.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getType() == 1) {
						activity.takePhoto();
					} else if (item.getType() == 2) {
						activity.pickFromAlbum();
					} else if (item.getType() == 7) {
						activity.openZj();
					} else if (item.getType() == 10) {
						activity.sendRedPacket();
					}
				}

			});
		}

		return convertView;
	}
	public class ViewHolder {
		public ImageView icon;
		public TextView name;

	}
}
