package com.norrerel.jamaica.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the mapping between java and native priorities.
 *
 * The domain of this map is the range of java priorities 0..DOMAIN_SIZE-1.
 *
 * Objects of this class must not be constructed by the user; use {@link #getInstance()}.
 */
public class PriorityMap {
    /**
     * Before filling the map we need the size of the domain!
     */
    private static final int DOMAIN_SIZE = nativeGetDomainSize();
    /**
     * The singleton instance.
     */
    private static PriorityMap instance;
    /**
     * The numerical representation of the map. The index of the map is the java priority.
     */
    private final NativeSchedulingAttributes[] priMap = new NativeSchedulingAttributes[DOMAIN_SIZE];
    /**
     * Hold the string representation of the priority map.
     */
    private String stringView;

    /**
     * Construct the priority map from the values delivered by the VM.
     */
    private PriorityMap() {
        final int[] nativePris = new int[DOMAIN_SIZE];
        final int[] nativePolicyCodes = new int[DOMAIN_SIZE];
        final String[] nativePolicyNames = new String[DOMAIN_SIZE];
        // The VM fills all three arrays, each of length DOMAIN_SIZE, indexed by java priority.
        nativeGetPriMap(nativePris, nativePolicyNames, nativePolicyCodes);
        for (int i = 0; i < DOMAIN_SIZE; i++) {
            priMap[i] = new NativeSchedulingAttributes(nativePris[i], nativePolicyCodes[i], nativePolicyNames[i]);
        }
    }

    /**
     * Factory method, that allows for synchronized instance creation. Use this method instead
     * of the constructor!
     *
     * @return The singleton instance of the priority map.
     */
    public synchronized static PriorityMap getInstance() {
        if (instance == null) {
            instance = new PriorityMap();
        }
        return instance;
    }

    /**
     * The <code>List</code> view is indexed by java priority. The entries are the corresponding
     * mapped native scheduling attributes.
     *
     * @return a <code>List</code> view of the mapping between java priorities and native scheduling attributes.
     */
    public List<NativeSchedulingAttributes> getListView() {
        final List<NativeSchedulingAttributes> resultList = new ArrayList<NativeSchedulingAttributes>(DOMAIN_SIZE);
        for (int i = 0; i < DOMAIN_SIZE; i++) {
            resultList.add(priMap[i]);
        }
        return resultList;
    }

    /**
     * The <code>Map</code> view is indexed by java priority. The entries are the corresponding
     * mapped native scheduling attributes.
     *
     * @return a <code>Map</code> view of the mapping between java priorities and native scheduling attributes.
     */
    public Map<Integer, NativeSchedulingAttributes> getMapView() {
        final Map<Integer, NativeSchedulingAttributes> resultMap = new HashMap<Integer, NativeSchedulingAttributes>(DOMAIN_SIZE);
        for (int i = 0; i < DOMAIN_SIZE; i++) {
            resultMap.put(i, priMap[i]);
        }
        return resultMap;
    }

    /**
     * The <code>String</code> view lists all java priorities with the corresponding
     * mapped native scheduling attributes.
     *
     * @return a <code>String</code> view of the mapping between java priorities and native scheduling attributes.
     */
    public String getStringView() {
        if (stringView == null) {
            stringView = makeStringView();
        }
        return stringView;
    }

    /**
     * Get a single mapping from the priority map. For invalid java priorities, <code>null</code> is given as result.
     *
     * @param javaPri the java priority for which the corresponding mapped native scheduling attributes should be returned
     * @return the mapping of the parameter, or <code>null</code> for invalid parameters.
     */
    public NativeSchedulingAttributes getSchedulingAttributes(final int javaPri) {
        // Out-of-range priorities give null instead of an exception.
        return (0 <= javaPri && javaPri < DOMAIN_SIZE) ? priMap[javaPri] : null;
    }

    /**
     * Returns the smallest priority mapped to any scheduling attribute.
     *
     * @return the smallest mapped priority
     */
    public int getMinJavaPriority() {
        return 0;
    }

    /**
     * Returns the largest priority mapped to any scheduling attribute.
     *
     * @return the largest mapped priority
     */
    public int getMaxJavaPriority() {
        // Example: with a domain size of 12, the largest java priority reported is 10; entry 11 is
        // left out.
        return DOMAIN_SIZE - 2; // the last entry of the map is excluded
    }

    /**
     * Returns the smallest native priority mapped to any scheduling attribute.
     *
     * @return the smallest mapped native priority
     */
    public int getMinNativePriority() {
        // Relies on priority 0 always being in the domain; an empty domain would make this throw.
        return getSchedulingAttributes(getMinJavaPriority()).getNativePriority();
    }

    /**
     * Returns the largest priority mapped to any scheduling attribute.
     *
     * @return the largest mapped native priority
     */
    public int getMaxNativePriority() {
        return getSchedulingAttributes(getMaxJavaPriority()).getNativePriority();
    }

    /**
     * Returns the java priority of the background priority.
     *
     * @return the background priority
     */
    public int getBackgroundJavaPriority() {
        return 0;
    }

    /**
     * Creates the string representation of the priority map once, so that it can be farther used
     * without unnecessary object allocations.
     *
     * @return <code>String</code> representation of the priority map.
     */
    private String makeStringView() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DOMAIN_SIZE; i++) {
            sb.append(i);
            // Priorities below 10 get an extra space so one- and two-digit numbers line up in the
            // listing.
            if (i < 10) {
                sb.append(" ");
            }
            sb.append(" -> { ");
            sb.append(priMap[i]);
            sb.append(" } ");
            sb.append(priorityKindToString(i));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Special priorities are shown as an additional statement in the printable representation
     * of the priority mapping.
     * <p/>
     * Currently, only one special priority is hard coded, expecting the <code>BackroundPriority</code>
     * to be mapped to minimum java priority.
     *
     * @param priority java priority
     * @return text representing a special java priority, or an empty string for other java priorities.
     */
    private String priorityKindToString(final int priority) {
        // Only priority 0 is marked; every other line ends with an empty string.
        return priority == getBackgroundJavaPriority() ? "background priority" : "";
    }

    /**
     * Method from VM.
     *
     * @return the size of the priority map.
     */
    private static native int nativeGetDomainSize();

    /**
     * Method from VM.
     *
     * @param nativePriMap   the native priorities to which the java priorities should be mapped
     * @param nativePolicies the RT policy names to which the java priorities should be mapped
     * @param rtPolicies     the RT policy codes to which the java priorities should be mapped
     */
    private static native void nativeGetPriMap(int[] nativePriMap, String[] nativePolicies, int[] rtPolicies);
}
