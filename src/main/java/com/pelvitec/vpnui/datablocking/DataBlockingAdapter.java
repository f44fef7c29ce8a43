/*
 * Feeds a list view with one row per blocked-data record from the list given at construction. For
 * each row, getView looks up the record's app name as an installed package to show its icon and
 * label, formats the record time, and builds two matching columns from the record's blocked
 * objects: content-type labels on the left and host names on the right. The nested ContentType
 * enum turns a data-type bit mask into the label shown on the left.
 */
package com.pelvitec.vpnui.datablocking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;
import com.pelvitec.util.Logger;

import java.text.DateFormat;
import java.util.List;

public class DataBlockingAdapter extends BaseAdapter {
    private static final Logger logger = Logger.getLogger(DataBlockingAdapter.class);

    private LayoutInflater inflater = null;
    private Activity activity;
    private List<BlockDataInfo> blockList;
    private DateFormat dateFormat;

    public DataBlockingAdapter(Activity activity, List<BlockDataInfo> blockInfos) {
        this.activity = activity;
        this.blockList = blockInfos;
        // One formatter, using the device's default date and time style, is reused for every row.
        this.dateFormat = DateFormat.getDateTimeInstance();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return blockList.size();
    }

    public Object getItem(int position) {
        return blockList.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a record only while the list
        // order is unchanged.
        return position;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        View vi = convertView;
        
        // A recycled row keeps its old content, so every field below is set again on each call,
        // including clearing the icon when the lookup fails.
        if(convertView==null)
            vi = inflater.inflate(R.layout.filtering_log_blocked_item, null);

        final TextView tvTimeStamp = (TextView)vi.findViewById(R.id.textViewTimeStamp);
        final ImageView ivAppIcon = (ImageView) vi.findViewById(R.id.imageViewAppIcon);
        final TextView tvAppName = (TextView)vi.findViewById(R.id.textViewAppName);

        final TextView tvContentLeft = (TextView)vi.findViewById(R.id.textViewContentTypeLeft);
        final TextView tvContentRight = (TextView)vi.findViewById(R.id.textViewContentTypeRight);

        BlockDataInfo info = blockList.get(position);

        try {
            // The record's app name is used as a package name; if no such package is installed,
            // the catch shows the raw name with no icon.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(info.getAppName(), 0);
            ivAppIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(activity.getPackageManager()));
            tvAppName.setText(packageInfo.applicationInfo.loadLabel(activity.getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn("Failed to find PackageInfo of " + info.getAppName(), e);
            ivAppIcon.setImageDrawable(null);
            tvAppName.setText(info.getAppName());
        }

        tvTimeStamp.setText(dateFormat.format(info.getTime()));

        // A separator goes before every object except the first, so both columns get the same
        // number of lines and line up row for row: two objects give "Ads\r\nVideo" on the left and
        // their two host names on the right, and a record with no objects leaves both columns
        // empty.
        boolean isFirst = true;

        StringBuilder contentTypeLeft = new StringBuilder();
        StringBuilder contentTypeRight = new StringBuilder();

        for(BlockObjectInfo objectInfo : info.getBlockedObjList()){
            if(isFirst){
                isFirst = false;
            } else {
                contentTypeLeft.append("\r\n");
                contentTypeRight.append("\r\n");

            }

            contentTypeLeft.append(ContentType.labelFor(objectInfo.getDataType()));
            contentTypeRight.append(objectInfo.getHostName());

        }

        tvContentLeft.setText(contentTypeLeft.toString());
        tvContentRight.setText(contentTypeRight.toString());

        return vi;
    }

    enum ContentType {
        ADS(0x00000020, "Ads"),
        Tracker(0x40000000, "Tracker"),
        VIDEO(0x00000004, "Video"),
        AUDIO(0x00000010, "Audio"),
        IMAGE(0x00000008, "Image"),
        APK(0x00000040, "Apk"),
        BACKGROUND(0x00000002, "Background");

        int bitmask;
        String label;

        ContentType(int mask, String label){
            this.bitmask = mask;
            this.label = label;
        }

        /**
         * Checks the constants in declaration order and returns the first whose bit is set in the
         * mask, so a mixed mask 0x24 (0x20 and 0x04) reports "Ads", not "Video"; a mask with none
         * of these bits, such as 0 or 0x01, gives "Unknown".
         */
        static String labelFor(int mask){

            for(ContentType contentType : ContentType.values()){
                if((contentType.bitmask & mask) != 0) {
                    return contentType.label;
                }
            }

            return "Unknown";
        }
    }

}
