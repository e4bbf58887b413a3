/*
 * Unchecked exception whose only state is the detail message handed to RuntimeException.
 */
package hmi.appletLauncher.exceptions;

public class UnauthorizedAppletException
    extends RuntimeException
{
    public UnauthorizedAppletException( final String detailMessage )
    {
        super( detailMessage );
    }
}
