/*
 * Backs the ListView of pending runtime permissions with a list of PermissionItem, kept free of
 * duplicate permission strings by addItem. The activity adds entries from intent arrays, removes
 * them as grants arrive, and reads getCount to decide when to finish. getView asks each item to
 * resolve its label resources before binding them.
 */
package com.valnera.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionAdapter extends BaseAdapter {
	private List<PermissionItem> mLst = new ArrayList<>();

	/**
	 * Linear scan by permission string; a duplicate returns early without notifying the list, so
	 * adding the same name twice keeps one row.
	 */
	public void addItem(PermissionItem item) {
		for(PermissionItem tmp : mLst){
			if(item.getValue().equals(tmp.getValue())){
				return;
			}
		}

		mLst.add(item);
		notifyDataSetChanged();
	}

	/**
	 * A null or empty array is ignored rather than clearing anything.
	 */
	public void addPermissions(String[] permissions) {
		if(permissions != null && permissions.length != 0){
			for (String permission : permissions) {
				addItem(new PermissionItem(permission));
			}
		}
	}

	public void addPermission(String permission) {
		addItem(new PermissionItem(permission));
	}

	/**
	 * Removes only the first match and does nothing if the name is absent; the argument must be
	 * non-null, since equals is called on it.
	 */
	public void removePermission(String permission) {
 		Iterator<PermissionItem> iterator = mLst.iterator();
		while(iterator.hasNext()){
			PermissionItem item = iterator.next();
			if(permission.equals(item.getValue())){
				iterator.remove();
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * True if any given string is listed; for example, [A, B] against a list holding B gives true,
	 * and an empty array gives false.
	 */
	public boolean containPermissions(String[] permissions) {
		for(String permission : permissions){
			for (PermissionItem tmp : mLst) {
				if (tmp.getValue().equals(permission)) {
					return true;
				}
			}
		}

		return false;
	}
	
	public void clear(){
		mLst.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * The order of the returned array follows the list order, which is the order the permissions
	 * were added.
	 */
	public String[] getPermissions(){
		String[] permissions = new String[getCount()];
		for(int i = 0;i<getCount();i++){
			permissions[i] = mLst.get(i).getValue();
		}
		return permissions;
	}
	
	/**
	 * Returns the backing list itself, so removals through it change the adapter directly.
	 */
	public  List<PermissionItem>  getList(){
		return mLst;
	}
	
	@Override
	public int getCount() {
		return mLst.size();
	}

	@Override
	public Object getItem(int position) {
		return mLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when earlier rows are removed.
		return position;
	}
	
	/**
	 * View holder kept as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class PermissionView{
		public TextView tv_permission;
		public TextView tv_function;

		public PermissionView(View view){
			tv_permission = (TextView) view.findViewById(R.id.tv_permission);
			tv_function = (TextView) view.findViewById(R.id.tv_function);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PermissionView permissionView;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_item, null);
			permissionView = new PermissionView(convertView);
			convertView.setTag(permissionView);
		} else {
			permissionView = (PermissionView) convertView.getTag();
		}
		
		PermissionItem menuItem = mLst.get(position);
		if(menuItem != null){
			// Labels are resolved on every bind, which rescans the XML resource each time a row is
			// shown.
			menuItem.setPermissionId(parent.getContext());
			permissionView.tv_permission.setText(menuItem.getPermissionId());
			permissionView.tv_function.setText(menuItem.getFunctionId());
		}

		return convertView;
	}
}
