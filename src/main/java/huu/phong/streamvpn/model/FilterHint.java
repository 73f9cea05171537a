/*
 * Content item that only reports the filter-hint row type.
 */
package huu.phong.streamvpn.model;

public class FilterHint implements Content {

    @Override
    public int getType() {
        return FILTER_HINT_TYPE;
    }
}
