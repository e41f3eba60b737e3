/*
 * Callback contract for reporting an error as five integers: severity, code, line, position and
 * length.
 */
package br.com.jalrizo.rfid.callback;

public interface ErrorListener {
    void onError(int severity, int code,
                 int line, int position, int length);
}
