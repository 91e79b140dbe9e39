/*
 * Binds one card per ReportType value, showing its icon, title, description and arrow icon.
 * Tapping the card or the arrow passes the type's id to ReportListActivity.openReport.
 */
package in.android.vcredit.ui.report.reportList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.constants.ReportType;

import java.lang.ref.WeakReference;

public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.ReportViewHolder> {

    /**
     * The context is kept through a weak reference and read back with get() when a row is bound or
     * clicked.
     */
    private WeakReference<Context> contextRef;
    private ReportType[] reports;

    public ReportListAdapter(Context context) {
        contextRef = new WeakReference<>(context);
        // The enum's declaration order sets the order of rows and the meaning of each position.
        reports = ReportType.values();
    }


    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        ReportType r = reports[position];
        holder.reportIcon.setImageDrawable(ContextCompat.getDrawable(contextRef.get(), r.getIconRes()));
        holder.reportName.setText(r.getTitleRes());
        holder.reportDesc.setText(r.getDescRes());
        holder.clickIcon.setImageDrawable(ContextCompat.getDrawable(contextRef.get(), r.getNextIconRes()));

        // The listeners capture the bind-time position, and the cast requires the context to be a
        // ReportListActivity.
        holder.reportCard.setOnClickListener(v -> ((ReportListActivity) contextRef.get()).openReport(reports[position].getId()));
        holder.clickIcon.setOnClickListener(v -> ((ReportListActivity) contextRef.get()).openReport(reports[position].getId()));
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.view_report_item, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // There is one row per enum value.
        return reports.length;
    }

    /**
     * Finds each row's views once per inflated view so that binding can reuse them.
     */
    public class ReportViewHolder extends RecyclerView.ViewHolder {

        private CardView reportCard;
        private ImageView reportIcon, clickIcon;
        private TextView reportName, reportDesc;

        public ReportViewHolder(View itemView) {
            super(itemView);
            reportCard = itemView.findViewById(R.id.cvReport);
            reportIcon = itemView.findViewById(R.id.ivSettingIcon);
            reportName = itemView.findViewById(R.id.tvSettingName);
            reportDesc = itemView.findViewById(R.id.tvSettingDesc);
            clickIcon = itemView.findViewById(R.id.ivClickIcon);
        }
    }
}
