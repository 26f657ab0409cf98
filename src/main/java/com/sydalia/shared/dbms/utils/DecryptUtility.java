/*
 * Command-line tool that passes its first argument to I3Encrypt.encrypt and prints the result
 * after "signature: "; a PssInternalException is swallowed and nothing is printed.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class DecryptUtility {
    
    public static void main(String[] args) {
        String signature = args[0];
        try {
            signature = (new I3Encrypt()).encrypt(signature);
            System.out.println("signature: " + signature);
        }
        catch(PssInternalException ipl)
        {

        }

    }

}
