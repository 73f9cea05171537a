/*
 * Plain holder for four int values that the from factory sets together.
 */
package huu.phong.streamvpn.model;

public class FilterMode {
    public int id;
    public int mode;
    public int summary;
    public int image;

    /**
     * Copies each argument straight into the field of the same name.
     */
    public static FilterMode from(int id, int mode, int summary, int image) {
        FilterMode filterMode = new FilterMode();
        filterMode.id = id;
        filterMode.mode = mode;
        filterMode.summary = summary;
        filterMode.image = image;
        return filterMode;
    }
}
