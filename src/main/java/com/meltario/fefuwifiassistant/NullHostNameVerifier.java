/*
 * A hostname verifier that accepts every host name for any session.
 */
package com.meltario.fefuwifiassistant;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
