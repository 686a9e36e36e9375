/*
 * Shifts every position by one before it reaches the wrapped adapter, so spinner position p maps
 * to wrapped item p - 1 and position 0 is reserved for an inflated header with no data item. The
 * header is reported as disabled, has view type 0, and gets an empty placeholder view in the
 * drop-down when no drop-down layout is given. Observer registration and the stable-id and
 * emptiness checks go straight to the wrapped adapter, so its change notifications reach the
 * spinner directly.
 */
package app.ar;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wrapper adapter for {@link android.widget.Spinner} which adds a header view at position 0,
 * in front of the items of the wrapped adapter.
 */
public class HeaderSpinnerAdapter implements SpinnerAdapter, ListAdapter {
        protected SpinnerAdapter wrappedAdapter;
        protected Context context;
        protected int dropDownHeaderLayoutId;
        protected int headerLayoutId;
        protected LayoutInflater inflater;

        public HeaderSpinnerAdapter(SpinnerAdapter wrappedAdapter, int headerLayoutId, Context context) {
            // Passing -1 as the drop-down layout makes getDropDownView return a bare placeholder
            // View for the header instead of inflating one.
            this(wrappedAdapter, headerLayoutId, -1, context);
        }

        public HeaderSpinnerAdapter(SpinnerAdapter wrappedAdapter, int headerLayoutId, int dropDownHeaderLayoutId, Context context) {
            this.wrappedAdapter = wrappedAdapter;
            this.context = context;
            this.headerLayoutId = headerLayoutId;
            this.dropDownHeaderLayoutId = dropDownHeaderLayoutId;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because position 0 is the header, which forces the spinner to ask isEnabled
            // for each position.
            return false;
        }

        protected View createDropDownHeader(ViewGroup parent) {
            return this.inflater.inflate(this.dropDownHeaderLayoutId, parent, false);
        }

        protected View createHeaderView(ViewGroup parent) {
            return this.inflater.inflate(this.headerLayoutId, parent, false);
        }

        @Override
        public int getCount() {
            int count = this.wrappedAdapter.getCount();
            // An empty wrapped adapter yields 0 rather than 1, so the header is never shown on its
            // own; 3 wrapped items give a count of 4.
            return count == 0 ? 0 : count + 1;
        }

        @Override
        public Object getItem(int position) {
            // The header has no data item and returns null; position 3 returns wrapped item 2.
            return position == 0 ? null : wrappedAdapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return this.wrappedAdapter.getItemId(position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                // With getViewTypeCount returning 1, this evaluates to type 0.
                return this.getViewTypeCount() - 1;
            }
            return this.wrappedAdapter.getItemViewType(position - 1);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return this.dropDownHeaderLayoutId == -1 ? new View(this.context) : createDropDownHeader(parent);
            }

            // convertView is not passed on, so each call builds its view anew rather than reusing
            // a recycled one.
            return this.wrappedAdapter.getDropDownView(position - 1, null, parent);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return createHeaderView(parent);
            }

            int adapterPosition = position - 1;
            // A position past the wrapped items returns null instead of being forwarded; with 3
            // wrapped items, position 4 maps to index 3 and stops here.
            if (adapterPosition >= this.wrappedAdapter.getCount()) {
                return null;
            }

            return this.wrappedAdapter.getView(adapterPosition, null, parent);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return this.wrappedAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return this.wrappedAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            // Do not allow selecting the header view
            return position != 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The wrapped adapter's notifyDataSetChanged calls reach the spinner through this
            // observer, and the spinner then rereads getCount with the header added.
            this.wrappedAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            this.wrappedAdapter.unregisterDataSetObserver(observer);
        }

    }
