package com.pa.solvavia.ui.components;

import android.widget.Filter;

import com.pa.solvavia.data.Channel;
import com.pa.solvavia.ui.SearchResultAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Custom filter class to filter the list of channels based on the provided criteria.
 */
public final class ChannelFilter  extends Filter {

    /**
     * Reference to the SearchResultAdapter instance.
     */
    private final SearchResultAdapter resultsListener;


    /**
     * [Channel]s to search for results from.
     */
    private final List<Channel> channels;

    /**
     * List of [Channel]s that match the provided filter criteria.
     */
        private final List<Channel> matches;

    /**
     * Creates a filter over the given [Channel]s that reports its results to the adapter.
     */
    public ChannelFilter(SearchResultAdapter resultsListener, List<Channel> channels) {
        this.resultsListener = resultsListener;
        this.channels = channels;

        matches =  new ArrayList<Channel>();
    }

    @Override
        protected final FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        matches.clear();

                // Filter the list of channels based on the provided criteria
                filterChannels(channels, constraint);

                results.values = matches;
                results.count = matches.size();

                return results;

    }

        @Override
        protected final void publishResults(CharSequence constraint, FilterResults results) {
                // Update the list of items in the SearchResultAdapter with the filtered list
        resultsListener.setItems((List<Channel> )results.values);

    }

        /**
         * Filter [Channel]'s based on filter criteria.
         *
         * @param channels       [Channel]'s to search for [filter] in.
         * @param constrain     Filter text.
         */
        private void filterChannels(List<Channel> channels, CharSequence constrain) {
        // Every run of characters other than ASCII letters and digits becomes one space. The whole
        // cleaned string is used for the substring test, and its words for the fallback. For
        // example, "bbc-one" becomes "bbc one". The words are taken from the trimmed string, so a
        // leading separator gives no empty word (which every name would contain).
        String filter = constrain.toString().toLowerCase().replaceAll("[^a-zA-Z0-9]+", " ");
        String[] filterWordsArray = filter.trim().split("\\s+");

        for (Channel channel : channels) {
            if (channel != null) {
                // Convert names to lowercase for case-insensitive comparison
                String lowercaseName = channel.getDisplayName().toLowerCase();

                if (lowercaseName.contains(filter)) {
                    // Ranks: exact name 10, prefix 5, substring anywhere 2. A name that only
                    // contains one of the words gets 1.
                    channel.rank = lowercaseName.equals(filter) ? 10 : (lowercaseName.startsWith(filter) ? 5 : 2);
                    matches.add(channel);
                } else if (any(lowercaseName, filterWordsArray)) {
                    channel.rank = 1;
                    matches.add(channel);
                }
            }
        }

        // Sort by rank
        Collections.sort(matches, new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                int compare = 0;
                if ((lhs != null) && (rhs != null)) {
                    // Descending rank. Channels with equal rank keep their input order, since the
                    // sort is stable.
                    compare = rhs.rank - lhs.rank;
                }

                return compare;
            }
        });
    }

  /**
   *
   * @param str The String to check
   * @param filterWordsArray The words to check against the String
   * @return true if any word in filterWordsArray is contained in str
   */
  private boolean any(String str, String[] filterWordsArray) {
      if (str != null && filterWordsArray != null) {
          for (String filterWord : filterWordsArray) {
              if (str.contains(filterWord)) {
                  return true;
              }
          }
      }
      return false;
  }
 }
