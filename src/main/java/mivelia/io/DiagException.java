/*
 * Checked exception that Diag.doerr throws after printing the error, so main can skip the file or
 * stop.
 */
package mivelia.io;

class DiagException extends Exception
{
    public DiagException() { super(); }
    public DiagException(String msg, Throwable throwable) { super(msg, throwable); }
    public DiagException(String msg) { super(msg); }
    public DiagException(Throwable throwable) { super(throwable); }
}
