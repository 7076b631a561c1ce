/*
 * Plain holder of the values Call911 needs: the credentials, user agent and SSL setting for its
 * REST calls, the session request URL, and the expiration timeout in seconds.
 */
package com.belrito.call911;

/**
 * Settings of a location verification session; the expiration timeout is in seconds.
 */
public class Call911Configuration {

    private boolean m_ignoreSslErrors = false;
    /**
     * All strings default to null, so the session request URL must be set before Call911 is
     * constructed, or building its URL fails.
     */
    private String  m_userAgent = null,
                    m_username = null,
                    m_password = null,
                    m_sessionRequestURL = null;
    /**
     * With the default of 0 seconds, a session expires at its first status poll.
     */
    private int     m_expirationTimeout = 0;

    public boolean getIgnoreSslErrors()   {return m_ignoreSslErrors;  }
    public String  getUserAgent()         {return m_userAgent;        }
    public String  getUsername()          {return m_username;         }
    public String  getPassword()          {return m_password;         }
    public String  getSessionRequestURL() {return m_sessionRequestURL;}
    public int     getExpirationTimeout() {return m_expirationTimeout;}

    public void setIgnoreSslErrors  (boolean val) {m_ignoreSslErrors   = val;}
    public void setUserAgent        (String  val) {m_userAgent         = val;}
    public void setUsername         (String  val) {m_username          = val;}
    public void setPassword         (String  val) {m_password          = val;}
    public void setSessionRequestURL(String  val) {m_sessionRequestURL = val;}
    public void setExpirationTimeout(int     val) {m_expirationTimeout = val;}
}
