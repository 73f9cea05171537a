/*
 * Content item that only reports the import row type.
 */
package huu.phong.streamvpn.model;

public class Import implements Content {

    @Override
    public int getType() {
        return IMPORT_TYPE;
    }
}
