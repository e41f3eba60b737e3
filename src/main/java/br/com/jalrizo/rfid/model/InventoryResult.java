/*
 * Pairs a native error code with the tags read; success means the code is 0. The tag list is
 * wrapped read-only when the object is built, though changes made through the caller's original
 * list still show through it.
 */
package br.com.jalrizo.rfid.model;

import java.util.Collections;
import java.util.List;

/**
 * Represents the result of an inventory operation.
 */
public class InventoryResult {
    
    private final int errorCode;
    private final List<TagData> tags;

    public InventoryResult(int errorCode, List<TagData> tags) {
        this.errorCode = errorCode;
        this.tags = Collections.unmodifiableList(tags);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public List<TagData> getTags() {
        return tags;
    }

    public int getTagCount() {
        return tags.size();
    }

    @Override
    public String toString() {
        return "InventoryResult{error=" + errorCode + ", tags=" + tags.size() + "}";
    }
}
