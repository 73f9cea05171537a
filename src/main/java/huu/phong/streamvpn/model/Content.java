/*
 * Kinds of list row; getType returns one of these constants.
 */
package huu.phong.streamvpn.model;

public interface Content {
    int CONTENT_TYPE = 1;
    int EMPTY_TYPE = 2;
    int LOADING_TYPE = 3;
    int PROFILE_TYPE = 4;
    int FILTER_HINT_TYPE = 5;
    int IMPORT_TYPE = 6;

    int getType();
}
