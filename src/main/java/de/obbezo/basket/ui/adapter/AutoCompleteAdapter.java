/*
 * Supplies drop-down suggestions for a text field from a sorted list of items, groups and other
 * entries, narrowed by a filter that Android runs on a worker thread. The mutators update the full
 * list and an index of items by id. The first filtering moves the full list into allItems, after
 * which items holds only the last published result. Typed text that ends in an amount, optionally
 * with a unit, turns into ItemQuantity entries through unit lookup maps filled in the constructor.
 * Other text matches by prefix of the whole name or of any word, and a new entry is put first
 * unless some entry matches exactly.
 */
package de.obbezo.basket.ui.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.obbezo.basket.R;
import de.obbezo.basket.Group;
import de.obbezo.basket.Item;
import de.obbezo.basket.ItemQuantity;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.Unit;
import de.obbezo.basket.sort.CollatingComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This adapter automatically sorts its entries and has a special filter that can also produce
 * {@link ItemQuantity} entries from an amount and a unit typed after a name.
 */

public final class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * The three unit lookup maps below are built from this once, in the constructor. Filter
     * results also read units from it by id.
     */
    private final SparseArray<Unit> unitsById;
    private final Context context;
    private final LayoutInflater inflater;
    private final int itemLayout;
    private final String groupLabel;
    private final CollatingComparator comparator;
    /**
     * Maps an item id to the instance held in the list, so removeItem drops the stored instance
     * even when handed another object with the same id. Only clearItems removes entries from this
     * index.
     */
    private final SparseArray<Item> itemsById;
    /**
     * Keys are lowercased, so lookups must use lowercase text. When two units share a key, the one
     * visited later in the constructor loop wins.
     */
    private final ArrayMap<String, Integer> unitIdByName;
    private final ArrayMap<String, Integer> unitIdByPlural;
    private final ArrayMap<String, Integer> unitIdByAbbreviation;
    /**
     * The list the views read. Until the first filtering it is the full sorted list. After that,
     * publishResults replaces it with each result, so mutator changes appear only once the next
     * filtering is published.
     */
    private ArrayList<Object> items;
    /**
     * Stays null until the first filtering. After that, every mutator and sort works on this full
     * list instead of on items. They run under the adapter's lock, as does the filter's worker
     * thread when it creates this list and copies it.
     */
    private ArrayList<Object> allItems;
    private final SuggestionFilter filter;

    public AutoCompleteAdapter(Context context) {

        this(context, new ArrayList<>());
    }

    private AutoCompleteAdapter(Context context, List<Object> items) {

        this.items = new ArrayList<>(items);
        itemsById = new SparseArray<>();
        filter = new SuggestionFilter();
        this.context = context;
        comparator = new CollatingComparator();
        itemLayout = R.layout.autocomplete_list_item;
        inflater = LayoutInflater.from(this.context);
        groupLabel = this.context.getString(R.string.group);
        // allItems is still null here, so this sorts the copied items list.
        sortItems();
        for (int i = 0; i < this.items.size(); ++i) {
            Object object = this.items.get(i);
            if (object instanceof Item) {
                Item item = (Item) object;
                itemsById.put(item.id, item);
            }
        }
        // Each unit is entered in all three maps under its lowercased name, plural and
        // abbreviation.
        unitsById = StorageManager.instance.getUnitsById();
        unitIdByName = new ArrayMap<>(unitsById.size());
        unitIdByPlural = new ArrayMap<>(unitsById.size());
        unitIdByAbbreviation = new ArrayMap<>(unitsById.size());
        for (int i = 0; i < unitsById.size(); ++i) {
            Unit unit = unitsById.valueAt(i);
            int id = unit.id;
            unitIdByName.put(unit.name.toLowerCase(), id);
            unitIdByPlural.put(unit.namePlural.toLowerCase(), id);
            unitIdByAbbreviation.put(unit.abbreviation.toLowerCase(), id);
        }
    }

    /**
     * Checks names, then plurals, then abbreviations, so a word that is one unit's name and
     * another's abbreviation resolves to the first. A result of 0 means no match, and callers
     * treat only ids above 0 as a unit.
     */
    private int findUnitId(String unitKey) {
        int unitId;
        Integer id = unitIdByName.get(unitKey);
        if (id != null) {
            unitId = id;
        } else {
            id = unitIdByPlural.get(unitKey);
            if (id != null) {
                unitId = id;
            } else {
                id = unitIdByAbbreviation.get(unitKey);
                if (id != null) {
                    unitId = id;
                } else {
                    unitId = 0;
                }
            }
        }
        return unitId;
    }

    /**
     * Shared by getView and getDropDownView, and reuses convertView when one is given. A Group is
     * shown through the group_addable format string; every other entry shows its toString.
     */
    private View bindView(int position, View convertView, ViewGroup viewGroup) {

        View view;
        if (convertView == null) {
            view = inflater.inflate(itemLayout, viewGroup, false);
        } else {
            view = convertView;
        }
        final Object object = items.get(position);
        final TextView textView = (TextView) view.findViewById(R.id.addable_name);
        if (textView != null) {
            if (object instanceof Group) {
                textView.setText(context.getString(R.string.group_addable, object.toString()));
            } else {
                textView.setText(object.toString());
            }
        }
        View icon = view.findViewById(R.id.create_icon);
        // The create icon shows only for an ItemQuantity whose item is null.
        if (object instanceof ItemQuantity && ((ItemQuantity) object).item == null) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Sorts whichever list holds all entries. The adders call this after each change, so filter
     * results, which are built in that list's order, come out sorted.
     */
    public synchronized void sortItems() {

        if (allItems == null) {
            Collections.sort(items, comparator);
        } else {
            Collections.sort(allItems, comparator);
        }
    }

    /**
     * Before the first filtering this changes the displayed list directly; afterwards it changes
     * only allItems.
     */
    public synchronized void addItem(Object object) {

        if (allItems == null) {
            items.add(object);
        } else {
            allItems.add(object);
        }
        if (object instanceof Item) {
            Item item = (Item) object;
            itemsById.put(item.id, item);
        }

        sortItems();
    }

    /**
     * An Item whose id is already indexed replaces that index entry, while both objects stay in
     * the list.
     */
    public synchronized void addItems(Object[] objects) {

        if (allItems == null) {
            items.addAll(Arrays.asList(objects));
        } else {
            allItems.addAll(Arrays.asList(objects));
        }
        for (int i = 0; i < objects.length; ++i) {
            Object object = objects[i];
            if (object instanceof Item) {
                Item item = (Item) object;
                itemsById.put(item.id, item);
            }
        }
        sortItems();
    }

    /**
     * Once filtering has begun, items keeps the last result until a new filtering is published.
     */
    public synchronized void clearItems() {

        if (allItems == null) {
            items.clear();
        } else {
            allItems.clear();
        }

        itemsById.clear();
    }

    /**
     * For an Item this removes the indexed instance with the same id, not the argument itself. The
     * id index keeps its entry.
     */
    public synchronized void removeItem(Object object) {

        ArrayList<Object> list;
        if (allItems == null) {
            list = items;
        } else {
            list = allItems;
        }
        if (object instanceof Item) {
            list.remove(itemsById.get(((Item) object).id));
        } else {
            list.remove(object);
        }
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return bindView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {

        return filter;
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Positions serve as ids, so after each filtering an id can name a different entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return bindView(position, convertView, parent);
    }

    private final class SuggestionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // On first use, all current entries are copied into allItems, which from then on
            // is the source for every query; each query reads a copy taken under the lock.
            ArrayList<Object> entries;
            synchronized (AutoCompleteAdapter.this) {
                if (allItems == null) {
                    allItems = new ArrayList<>(items);
                }
                entries = new ArrayList<>(allItems);
            }

            // An empty or null query returns the whole copy unchanged.
            if (constraint == null || constraint.length() == 0) {
                results.count = entries.size();
                results.values = entries;

            } else {
                // Outer spaces are trimmed. filter keeps the typed case for a new entry, while
                // matching uses the lowercase copy.
                String filter = constraint.toString().trim();
                String filterLowerCase = filter.toLowerCase();
                // Reads a trailing amount, followed either by a separate unit word or by a unit attached to it.
                float amount = 0;
                int unitId = 0;
                boolean hasUnitWord = false;
                String[] splitFilter = filterLowerCase.split(" ");
                int lastIndex = splitFilter.length - 1;
                // For milk 2 l the tokens are milk, 2 and l; if l names a unit, amount becomes 2
                // and hasUnitWord is set. A comma decimal such as 1,5 is parsed as 1.5. With three
                // or more tokens whose second-to-last token is a number, the two-token checks
                // below are not tried.
                if (splitFilter.length >= 3 && splitFilter[lastIndex - 1].matches("\\d+[.,]?\\d*")) {
                    unitId = findUnitId(splitFilter[lastIndex]);
                    if (unitId > 0) {
                        amount = Float.parseFloat(splitFilter[lastIndex - 1].replace(",", "."));
                        hasUnitWord = true;
                    }
                } else if (splitFilter.length >= 2) {
                    // A bare trailing number is the amount, and hasUnitWord is set only when that
                    // same token also names a unit.
                    if (splitFilter[lastIndex].matches("\\d+[.,]?\\d*")) {
                        splitFilter[lastIndex] = splitFilter[lastIndex].replace(",", ".");
                        amount = Float.parseFloat(splitFilter[lastIndex]);
                        unitId = findUnitId(splitFilter[lastIndex]);
                        if (unitId > 0) {
                            hasUnitWord = true;
                        }
                    } else if (splitFilter[lastIndex].matches("\\d+[.,]?\\d*[a-z]+")) {
                        Matcher matcher = Pattern.compile("\\d+[.,]?\\d*").matcher(splitFilter[lastIndex]);
                        if (matcher.find()) {
                            int amountEnd = matcher.end();
                            unitId = findUnitId(splitFilter[lastIndex].substring(amountEnd));
                            if (unitId > 0) {
                                splitFilter[lastIndex] = splitFilter[lastIndex].replace(",", ".");
                                amount = Float.parseFloat(splitFilter[lastIndex].substring(0, amountEnd));
                            }
                        }
                    }
                }

                boolean hasQuantity = false;

                // Only a positive amount counts as a quantity; a typed 0 is treated as none. For
                // example, milk 2 l is cut to milk by dropping the last two words, and flour 500g
                // is cut to flour by dropping one.
                if (amount > 0) {
                    hasQuantity = true;
                    // A separate unit word is cut off along with the amount.
                    if (hasUnitWord) {
                        filterLowerCase = filterLowerCase.substring(0, filterLowerCase.substring(0, filterLowerCase.lastIndexOf(" ")).lastIndexOf(" "));
                        filter = filter.substring(0, filter.substring(0, filter.lastIndexOf(" ")).lastIndexOf(" "));
                    } else {
                        filterLowerCase = filterLowerCase.substring(0, filterLowerCase.lastIndexOf(" "));
                        filter = filter.substring(0, filter.lastIndexOf(" "));
                    }
                }

                ArrayList<Object> list = new ArrayList<>();
                if (hasQuantity) {
                    // Each Item whose whole text equals the remaining name, ignoring case, becomes
                    // an ItemQuantity with the amount and the looked-up unit. Entries that are not
                    // Items are skipped.
                    for (int i = 0; i < entries.size(); i++) {
                        Object object = entries.get(i);
                        if (object instanceof Item && object.toString().toLowerCase().equals(filterLowerCase)) {
                            Item item = (Item) object;
                            list.add(new ItemQuantity(item, amount, unitsById.get(unitId)));
                        }
                    }
                    // With no matching Item, the typed name becomes a new quantity entry. With
                    // unitId 0, it gets whatever unit is stored under 0, or null.
                    if (list.size() == 0) {
                        list.add(new ItemQuantity(filter, amount, unitsById.get(unitId)));
                    }
                } else {
                    // hasExact records whether any entry equals the query. If the query is a
                    // prefix of the localized group label, every Group is listed whatever its
                    // name.
                    boolean hasExact = false;
                    boolean filterGroup = groupLabel.startsWith(filterLowerCase);
                    for (int i = 0; i < entries.size(); i++) {
                        Object object = entries.get(i);
                        String objectStringLowerCase = object.toString().toLowerCase();
                        if (filterGroup && object instanceof Group) {
                            list.add(object);
                        } else if (objectStringLowerCase.startsWith(filterLowerCase)) {
                            list.add(object);
                            if (objectStringLowerCase.equals(filterLowerCase)) {
                                hasExact = true;
                            }
                        } else {
                            // An entry also matches when any space-separated word of it starts
                            // with the query, so milk finds oat milk.
                            String[] name = objectStringLowerCase.split(" ");
                            for (int w = 0; w < name.length; w++) {
                                if (name[w].startsWith(filterLowerCase)) {
                                    list.add(object);
                                    break;
                                }
                            }
                        }
                    }
                    if (!hasExact) {
                        // The new entry from the typed text, with amount 0 and no unit, goes ahead
                        // of the sorted matches.
                        list.add(0, new ItemQuantity(filter, 0, null));
                    }
                }
                results.count = list.size();
                results.values = list;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Android calls this on the UI thread. An empty result invalidates the data set
            // instead of only reporting a change.
            items = (ArrayList<Object>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
