/*
 * A serializable holder for four strings, set together by the four-argument constructor or one at
 * a time by setters; the empty constructor leaves all four null.
 */
package md.cts.moldsign.transferobjects.models;

import java.io.Serializable;

/**
 * One row of a details view: English label, translations key, short value and detailed value.
 */
public class CertificateDetailsModel implements Serializable {

    private String name;
    private String key;
    private String value;
    private String detailedValue;

    public CertificateDetailsModel() {
    }

    /**
     * Arguments go in field order: name, key, value, detailed value; none of them is checked for
     * null.
     */
    public CertificateDetailsModel(String name, String key, String value, String detailedValue) {
        this.name = name;
        this.key = key;
        this.value = value;
        this.detailedValue = detailedValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDetailedValue() {
        return detailedValue;
    }

    public void setDetailedValue(String detailedValue) {
        this.detailedValue = detailedValue;
    }
}
