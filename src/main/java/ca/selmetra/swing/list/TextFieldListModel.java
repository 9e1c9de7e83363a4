/*
 * Holds the data for TextFieldList as a sorted, duplicate-free list, with lookups that map typed
 * text to list indices. Two TreeMaps index the elements by display string and by its lowercase
 * form. The prefix and exact searches go through the lowercase map, then through the display map
 * to an element, then to that element's position in the sorted list.
 */
package ca.selmetra.swing.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

public class TextFieldListModel<T extends Comparable> extends AbstractListModel {

    /**
     * Map from toString result to backing object
     */
    private TreeMap<String,T> displayToItem;

    /**
     * Map from lowercase toString result to correctly case toString result.
     * I.E
     * Foo <-> Foo <-> foo
     * Bar <-> Bar <-> bar
     * "" <-> "" <-> ""
     */
    private TreeMap<String,String> lowerToDisplay;

    /**
     * Sorted list of backing objects
     */
    private List<T> items;

    public TextFieldListModel(T[] array) {
        this(Arrays.asList(array));
    }
    
    public TextFieldListModel(List<T> list) {
        // The TreeSet orders elements by compareTo and drops any that compare equal, so items is
        // sorted and holds no duplicates.
        TreeSet<T> set = new TreeSet<T>();
        set.addAll(list);
        items = new ArrayList<T>();
        items.addAll(set);
        displayToItem = new TreeMap<String,T>();
        lowerToDisplay = new TreeMap<String,String>();
        // When two elements share a lowercase display string, the later one in sorted order
        // overwrites the earlier in lowerToDisplay, and only it can be found through these
        // lookups.
        for(T item : set) {
            String s = toString(item);
            String lower = s.toLowerCase();
            displayToItem.put(s, item);
            lowerToDisplay.put(lower, s);
        }
    }

    public String toString(T object) {
        return object.toString();
    }
    
    final int findPrefixIndex(String prefix) {
        int ret = -1;
        // tailMap starts at the smallest lowercase key not below the prefix, which is the only
        // candidate for a match. For example, with keys apple, apricot and banana, the prefix "Ap"
        // finds apple, "az" reaches banana and fails the startsWith check, and "c" leaves an empty
        // tail. In those last two cases the result is -1.
        SortedMap<String,String> map = lowerToDisplay.tailMap(prefix.toLowerCase());
        if(map.size() > 0) {
            String selection = map.get(map.firstKey());
            if(selection != null) {
                T obj = displayToItem.get(selection);
                String displayString = toString(obj);
                if(displayString.toLowerCase().startsWith(prefix.toLowerCase())) {
                    ret = items.indexOf(obj);
                }
            }
        }
        return ret;
    }

    final int findLastPrefixIndex(String prefix) {
        int ret = -1;
        SortedMap<String,String> map = lowerToDisplay.tailMap(prefix.toLowerCase());
        if(map.size() > 0) {
            String selection = map.get(map.firstKey());
            if(selection != null) {
                T obj = displayToItem.get(selection);
                String displayString = toString(obj);
                if(displayString.toLowerCase().startsWith(prefix.toLowerCase())) {
                    ret = items.indexOf(obj);
                    // Walks forward from the first match while elements still start with the
                    // prefix, which assumes matches are contiguous in items. For example, with
                    // Apple, Apricot and Banana and the prefix "ap", it returns 1.
                    int indexIterator = ret + 1;
                    int size = items.size();
                    while(indexIterator < size) {
                        T t = items.get(indexIterator);
                        displayString = toString(t);
                        if(displayString.toLowerCase().startsWith(prefix.toLowerCase())) {
                            ret = indexIterator;
                        } else {
                            break;
                        }
                        indexIterator++;
                    }
                }
            }

        }
        return ret;
    }

    final int findExactIndex(String displayString) {
        int ret = -1;
        // The lookup ignores case: "APPLE" becomes "apple", then the display key "Apple", then the
        // index of that element.
        String s = lowerToDisplay.get(displayString.toLowerCase());
        if(s != null) {
            T item = displayToItem.get(s);
            if(item != null) {
                ret = items.indexOf(item);
            }
        }
        return ret;
    }

    public T getElementAt(int index) {
        return items.get(index);
    }

    public int getSize() {
        return items.size();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for(T item : items) {
            sb.append(toString(item)).append("\n");
        }
        // Drop the trailing newline, if any
        if(sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }

}
