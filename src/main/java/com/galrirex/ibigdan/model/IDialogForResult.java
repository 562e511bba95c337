/*
 * A one-method callback through which a dialog hands back an untyped result.
 */
package com.galrirex.ibigdan.model;

public interface IDialogForResult {
    void onDialogResult(Object data);
}
