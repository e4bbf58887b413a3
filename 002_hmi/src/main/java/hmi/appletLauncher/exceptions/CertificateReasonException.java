/*
 * A CertificateException that also carries the certificate chain that was rejected, plus three
 * reason flags: a failed host check, an unknown CA and a self-signed certificate. The flags start
 * false, and the code that throws this exception sets them.
 */
package hmi.appletLauncher.exceptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateReasonException
    extends CertificateException
{
    /**
     * Stored by reference as given; the getter returns the same array, not a copy.
     */
    X509Certificate[] chain;
    boolean	hostcheckfailed = false;
    boolean unknownca =	false;
    boolean selfsigned = false;

    public CertificateReasonException()
    {
    }

    public CertificateReasonException( String message )
    {
        super( message );
    }

    public void setCertificateChain( X509Certificate[] cert )
    {
        chain = cert;
    }

    public X509Certificate[] getCertificateChain()
    {
        return chain;
    }

    public void setHostCheckFail( boolean result )
    {
        hostcheckfailed = result;
    }

    public void setUnknownCA( boolean result )
    {
        unknownca = result;
    }

    public void setSelfsigend( boolean result )
    {
        selfsigned = result;
    }

    public boolean getHostCheckFail()
    {
        return hostcheckfailed;
    }

    public boolean getUnknownCA()
    {
        return unknownca;
    }

    public boolean getSelfsigend()
    {
        return selfsigned;
    }
}
