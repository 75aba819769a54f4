// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The first value searched for the field, or null. */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> filter : searchClickEvent.getFilterValues().getOrDefault("customfilter", java.util.Collections.emptyList())) {
            List<Object> values = filter.get("Value");
            if (filter.get("FieldName").contains(fieldName) && values != null && !values.isEmpty()) {
                return values.get(0);
            }
        }
        return null;
    }
}
