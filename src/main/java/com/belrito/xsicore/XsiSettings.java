/*
 * Carries connection settings from the caller to XsiManager, which reads them only in its
 * constructor; changes made afterwards don't reach an existing manager. Every field starts null or
 * false, and XsiManager parses the root and URL-encodes the user name, so both must be set before
 * a manager is built.
 */
package com.belrito.xsicore;

import java.io.Serializable;

/**
 * Connection settings of the XSI client: the XSI root URL (scheme, host and port), the actions
 * path and the user's credentials.
 */
public class XsiSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String  m_xsiRoot             = null,
	                m_actionsPath         = null,
	                m_userName            = null,
	                m_password            = null,
	                m_userAgent           = null;
	/**
	 * With m_usingToken, XsiManager picks token authentication instead of basic; m_ignoreSslErrors
	 * is passed to the REST settings unchanged.
	 */
	private boolean m_usingToken          = false,
	                m_ignoreSslErrors     = false;

	public String  getXsiRoot()         {return m_xsiRoot;        }
	public String  getActionsPath()     {return m_actionsPath;    }
	public String  getUserName()        {return m_userName;       }
	public String  getPassword()        {return m_password;       }
	public String  getUserAgent()       {return m_userAgent;      }
	public boolean isUsingToken()       {return m_usingToken;     }
	public boolean getIgnoreSslErrors() {return m_ignoreSslErrors;}

	public void setXsiRoot        (String  val) {m_xsiRoot         = val;}
	public void setActionsPath    (String  val) {m_actionsPath     = val;}
	public void setUserName       (String  val) {m_userName        = val;}
	public void setPassword       (String  val) {m_password        = val;}
	public void setUserAgent      (String  val) {m_userAgent       = val;}
	public void setUsingToken     (boolean val) {m_usingToken      = val;}
	public void setIgnoreSslErrors(boolean val) {m_ignoreSslErrors = val;}
}
