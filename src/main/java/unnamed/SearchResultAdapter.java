/*
 * Adapter over search results that wrap ContactItem entries, with a separate selection list of
 * ContactItems matched by id. toggleSelection adds or removes the item at an index and redraws the
 * list. setData and setSelected refill the lists in place. Each row shows the item's name and an
 * avatar loaded by Glide, with a placeholder chosen by item type.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.ralveto.it.gjzxApp.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

	public List<SelectableItem<ContactItem>> results;
	public List<ContactItem> selected;
	public Context context;
	public LayoutInflater inflater;
	public class ViewHolder {
		public TextView name;
		public ImageView avatar;
	
	}
	public SearchResultAdapter(Context c,
			List<SelectableItem<ContactItem>> contacts) {
		context = c;
		// The caller's list object is stored without copying, so setData's clear and addAll also
		// change that list.
		results = contacts;
		selected = new ArrayList<ContactItem>();
		inflater =  LayoutInflater.from(c);
	}

	public List<ContactItem> getSelected() {
		return selected;
	}

	/**
	 * Items are compared by getId().equals. Selected entries with a null id never match, and a
	 * null id on ri matches nothing.
	 */
	public final boolean isSelected(ContactItem ri) {
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i).getId() != null) {
				if (selected.get(i).getId().equals(ri.getId()))
					return true;
			}
		}
		return false;
	}

	public final void removeSelected(ContactItem ri) {
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i).getId() != null) {
				if (selected.get(i).getId().equals(ri.getId()))
					selected.remove(selected.get(i));
			}
		}
	}

	public final void addSelected(ContactItem ri) {
		selected.add(ri);
	}

	/**
	 * index is a position in results, and the item's node.data is the ContactItem used for the id
	 * check. The list is redrawn in either case.
	 */
	public void toggleSelection(int index) {
		SelectableItem<ContactItem> item=results.get(index);
		ContactItem pci=item.node.data;
		if (isSelected(pci)) {
			removeSelected(pci);
		} else {
			addSelected(pci);
		}
		notifyDataSetChanged();
	}

	/**
	 * Refills both lists in place, then redraws once.
	 */
	public void setData(List<SelectableItem<ContactItem>> contacts,
			List<ContactItem> selectedList) {
		results.clear();
		results.addAll(contacts);
		selected.clear();
		selected.addAll(selectedList);
		notifyDataSetChanged();
	}

	public void setSelected(List<ContactItem> selectedList) {
		selected.clear();
		selected.addAll(selectedList);
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		SelectableItem<ContactItem> item=results.get(position);
		ContactItem pci=item.node.data;

		// The holder is created and tagged only when a row is inflated, and is read back from the
		// tag on reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.searchchatlist_yw_item,null);
			holder.name = convertView
					.findViewById(R.id.tv_lv_item_name);
			holder.avatar = convertView
					.findViewById(R.id.iv_lv_item_head);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(pci.getName());
		// Type 1 entries use the department drawable as placeholder and error image; every other
		// type uses the default user avatar.
		if (pci.getType() == 1) {
			Glide.with(context).load(pci.getAvatarUrl()).placeholder(R.drawable.default_dept).error(R.drawable.default_dept).into(holder.avatar);
		} else {
			Glide.with(context).load(pci.getAvatarUrl()).placeholder(R.drawable.default_useravatar).error(R.drawable.default_useravatar).into(holder.avatar);
		}

		return convertView;
	}
}
