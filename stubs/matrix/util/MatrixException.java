// Stand-in for the PLM server's API: the error that its calls throw.
package matrix.util;

public class MatrixException extends Exception
{
    public MatrixException(String message)
    {
        super(message);
    }
}
