/*
 * Renders one backup row per RestoreFile, showing the application label passed to the constructor,
 * the entry's timestamp as "yyyy-MM-dd HH:mm:ss", and a cloud or phone icon. The String array
 * given to the base ArrayAdapter sets the row count it reports, while getView reads rows from
 * restoreFileList at the same position, so the two lists have to stay the same length and order.
 */
package com.solmevik.BRForms.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.util.RestoreFile;

import java.text.SimpleDateFormat;
import java.util.List;

public class BackupRestoreListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    public List<RestoreFile> restoreFileList;
    private final String appType;

    public BackupRestoreListAdapter(Context context, List<RestoreFile> rfList, String[] backup_list_values, String app) {
        super(context, R.layout.layout_backup_backuplist, backup_list_values);
        this.context = context;
        this.values = backup_list_values;
        restoreFileList = rfList;
        appType = app;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused, so each bind
        // costs a full inflate.
        View rowView = inflater.inflate(R.layout.layout_backup_backuplist, parent, false);
        TextView txtApplication = (TextView) rowView.findViewById(R.id.textApplication);
        ImageView iconBackupType = (ImageView) rowView.findViewById(R.id.iconBackupType);
        TextView txtLastUpdated = (TextView) rowView.findViewById(R.id.textLastUpdated);

        // position indexes restoreFileList, not values, so restoreFileList needs at least as many
        // entries as the values array.
        RestoreFile rf = restoreFileList.get(position);

        txtApplication.setText(appType);
        txtLastUpdated.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rf.timeStamp));
        // Only an exact match with the backup_type_cloud string resource gets the cloud icon;
        // every other type string falls through to the phone icon, and rf.type has to be non-null
        // here.
        if (rf.type.equals(context.getResources().getString(R.string.backup_type_cloud))) {
            iconBackupType.setImageResource(R.drawable.cloud);
        } else {
            iconBackupType.setImageResource(R.drawable.iphone);
        }
        return rowView;
    }
}
