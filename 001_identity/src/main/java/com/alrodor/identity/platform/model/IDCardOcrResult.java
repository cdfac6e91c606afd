/*
 * Plain holder for OCR output: an OcrResult with a travel document's names, number, nationality,
 * sex, dates and country code, all null strings until filled.
 */
package com.alrodor.identity.platform.model;

public class IDCardOcrResult {

    public OcrResult ocrResult;

    /**
     * A travel document's fields; dates as dd-MM-yyyy.
     */
    public static class OcrResult {
        public String surname;
        public String givenname;
        public String passportNo;
        public String nationality;
        public String sex;
        public String birthDate;
        public String expiryDate;
        public String countryCode;
    }
}
