/*
 * Callback contract through which a reader hands over one TagData value per call.
 */
package br.com.jalrizo.rfid.callback;

import br.com.jalrizo.rfid.model.TagData;

public interface TagListener {
    void onTagRead(TagData tag);
}
