/*
 * Binds each Recording to a row inflated from item_voice. Name, duration and size are shown as the
 * strings the model already holds, and the timestamp is formatted to the minute. Tapping a row, or
 * the row's menu icon, goes through one private dispatcher to the single listener, with action 1
 * or 2. The list is held by reference, so a caller that changes its contents must call
 * setRecordings or another notify method before the rows update.
 */
package com.tools.android.recorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tools.android.recorder.R;
import com.tools.android.recorder.model.Recording;
import com.tools.android.recorder.util.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the recording list. A null list, as ListActivity gets for an empty folder, shows no rows.
 */
public class VoiceListAdapter extends RecyclerView.Adapter<VoiceListAdapter.ViewHolder> {

    /**
     * action is 1 when the row is tapped (play), 2 from the row's menu control, which is then the
     * view to anchor the menu to.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Recording obj, int action);
    }

    /**
     * Public so callers and tests can read the shown rows. The tests read it, for example, to
     * check the path after a rename.
     */
    public ArrayList<Recording> recordings;
    /**
     * Optional. While it is null, taps do nothing.
     */
    public OnItemClickListener onItemClickListener;
    private final Context context;

    public VoiceListAdapter(Context context, ArrayList<Recording> recordings) {
        this.context = context;
        this.recordings = recordings;
    }

    /**
     * Shows a new list, or the same list after it was sorted again.
     */
    public void setRecordings(ArrayList<Recording> recordings) {
        this.recordings = recordings;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_voice, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The lambdas below capture this recording, so a recycled holder gets fresh listeners on
        // each bind and never reports the row it showed before.
        final Recording recording = recordings.get(position);
        holder.name.setText(recording.name);
        holder.duration.setText(recording.duration);
        holder.size.setText(recording.size);
        // Uses the default time zone, so the same file can show a different hour on another
        // device. The list test pins UTC for this reason.
        holder.date.setText(Utils.formatDate(new Date(recording.timestamp), "yyyy-MM-dd HH:mm"));
        holder.itemView.setOnClickListener(v -> onItemClick(v, recording, 1));
        holder.more.setOnClickListener(v -> onItemClick(v, recording, 2));
    }

    private void onItemClick(View view, Recording recording, int action) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, recording, action);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never calls onBindViewHolder and
        // recordings.get is not reached.
        return recordings == null ? 0 : recordings.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView duration;
        final TextView size;
        final TextView date;
        final View more;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textViewName);
            duration = itemView.findViewById(R.id.textViewDuration);
            size = itemView.findViewById(R.id.textViewSize);
            date = itemView.findViewById(R.id.textViewDate);
            more = itemView.findViewById(R.id.imageViewMore);
        }
    }
}
