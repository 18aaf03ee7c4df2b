/*
 * Plain mutable holder for a check result and the certificate's name, issuer, serial and validity.
 */
package com.selvarel.utils.helpers;

public class VerifyResult {
    public String name; //имя
    public String result; //результат проверки
    public String issuer; //кем выдан сертификат
    public String serialNumber; //серийный номер
    public String validFrom;
    public String validTo;
}
