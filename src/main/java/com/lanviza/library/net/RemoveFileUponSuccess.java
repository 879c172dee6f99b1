/*
 * An HTTP response handler that, after the base onSuccess runs, deletes each file path given at
 * construction; failed deletes are ignored, and an exception for one path doesn't stop the rest.
 */
package com.lanviza.library.net;

import com.lanviza.library.http.AsyncHttpResponseHandler;

import java.io.File;

public class RemoveFileUponSuccess extends AsyncHttpResponseHandler {
    private String[] filenames;

    public RemoveFileUponSuccess(String... filenames) {
        this.filenames = filenames;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);

        // A null array or no paths means there is nothing to delete.
        if (null == filenames || 0 == filenames.length) {
            return;
        }

        for (String filename : filenames) {
            try {
                File file = new File(filename);
                file.delete();
            } catch (Exception noIdeaWhatThisException) {
            }
        }
    }
}
