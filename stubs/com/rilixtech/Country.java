// Stand-in for the com.rilixtech country picker's Country (not served by the registry): one
// country with its ISO code, dialling code and name.
package com.rilixtech;

public class Country {

    final String iso;
    final String phoneCode;
    final String name;

    public Country(String iso, String phoneCode, String name) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    /** The dialling code without "+", e.g. "91". */
    public String getPhoneCode() {
        return phoneCode;
    }
}
