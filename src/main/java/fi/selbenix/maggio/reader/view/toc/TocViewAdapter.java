/*
 * Feeds table-of-contents rows to a ListView from a list of Article objects. Each row is inflated
 * from the maggio_toc_entry layout, and a TocEntryViewHolder is stored in the row's tag so its
 * five labels are looked up only once. The holder then fills the labels for the article at each
 * position. setTocArticles swaps in a new list and tells the ListView to redraw, and until then
 * the adapter reports zero rows.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.model.Article;

import java.util.List;
import java.util.Locale;

class TocViewAdapter extends BaseAdapter {

    /**
     * Null until setTocArticles runs, and while null getCount returns 0 and getItem returns null.
     */
    @Nullable private List<Article> mTocEntries;
    @NonNull private final LayoutInflater mLayoutInflater;

    public TocViewAdapter(@NonNull LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        return mTocEntries != null ? mTocEntries.size() : 0;
    }

    @Override
    public @Nullable Object getItem(int i) {
        return mTocEntries != null ? mTocEntries.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row position is the item id, so ids follow positions and change when the list is
        // replaced.
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TocEntryViewHolder viewHolder = new TocEntryViewHolder();

        // A new row view is inflated and its labels are found once, and a recycled view reuses the
        // holder kept in its tag.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.maggio_toc_entry, parent, false);
            viewHolder.setViews(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (TocEntryViewHolder) view.getTag();
        }
        // The ListView only asks for positions below getCount, which is non-zero only after a list
        // has been set, so the list is expected to be present here.
        Assertions.assertTrue(mTocEntries != null);
        viewHolder.populate(mTocEntries.get(position));

        return view;
    }

    public void setTocArticles(@NonNull List<Article> tocEntries) {
        // The caller's list is stored as given, and notifying makes the ListView query the count
        // and rows again.
        mTocEntries = tocEntries;
        this.notifyDataSetChanged();
    }

    public static class TocEntryViewHolder {
        TextView kickerLabel;
        TextView titleLabel;
        TextView pageNumberLabel;
        TextView authorLabel;
        TextView descriptionLabel;

        private TocEntryViewHolder() {
        }

        public void populate(Article tocEntry) {
            // Visibility is set both ways because a recycled holder may still be hiding a label
            // for the article it showed before. Each getter used here must return non-null, since
            // isEmpty is called on its result.
            if (tocEntry.getKicker().isEmpty()) {
                kickerLabel.setVisibility(View.GONE);
            } else {
                kickerLabel.setVisibility(View.VISIBLE);
            }

            if (tocEntry.getAuthor().isEmpty()) {
                authorLabel.setVisibility(View.GONE);
            } else {
                authorLabel.setVisibility(View.VISIBLE);
            }

            if (tocEntry.getShortDescription().isEmpty()) {
                descriptionLabel.setVisibility(View.GONE);
            } else {
                descriptionLabel.setVisibility(View.VISIBLE);
            }

            // Uppercasing with Locale.US keeps the kicker from depending on the device locale's
            // case rules.
            kickerLabel.setText(tocEntry.getKicker().toUpperCase(Locale.US));
            titleLabel.setText(tocEntry.getTitle());
            pageNumberLabel.setText(String.valueOf(tocEntry.getIndexOfFirstPageForDisplay()));
            authorLabel.setText(tocEntry.getAuthor());
            descriptionLabel.setText(tocEntry.getShortDescription());
        }

        /**
         * Must run before populate, which dereferences all five labels.
         */
        public void setViews(View view) {
            kickerLabel = ((TextView) view.findViewById(R.id.maggioTocEntryKickerLabel));
            titleLabel = ((TextView) view.findViewById(R.id.maggioTocEntryTitleLabel));
            pageNumberLabel = ((TextView) view.findViewById(R.id.maggioTocEntryPageNumberLabel));
            authorLabel = ((TextView) view.findViewById(R.id.maggioTocEntryAuthorLabel));
            descriptionLabel = ((TextView) view.findViewById(R.id.maggioTocEntryDescriptionLabel));
        }
    }

}
