/*
 * Holds plain configuration values that Manager's constructor passes to the native side: domain
 * and services, the service discovery method, credentials and authentication scheme, user agent,
 * timeout, response format, and TLS and connection options. Setters store values as given with no
 * validation, so any int is accepted for the coded fields and null is allowed for the strings. The
 * int constants below are the only codes the class defines for the response type, discovery type
 * and authentication fields.
 */
package com.belrito.rest;

/**
 * Settings used to initialize the REST Manager.
 */
public class Settings 
{
	/**
	 * Response type codes for setResponseType; a fresh Settings uses RESPONSE_TYPE_BY_CONTENT_TYPE
	 * (0).
	 */
	public static final int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
	public static final int RESPONSE_TYPE_XML             = 1;
	public static final int RESPONSE_TYPE_JSON            = 2;
	public static final int RESPONSE_TYPE_STRING          = 3;
	public static final int RESPONSE_TYPE_RAW_DATA        = 4;

	/**
	 * Service discovery codes for setServiceDiscoveryType; the default is RESOLVE_BY_NAME (0).
	 */
	public static final int RESOLVE_BY_NAME = 0;
	public static final int RESOLVE_BY_SRV  = 1;
	public static final int RESOLVE_BY_NAPTR= 2;

	/**
	 * Authentication codes for setAuthentication; the default is AUTHENTICATION_BASIC (0). The
	 * three groups reuse 0 to 2, so a code from one group is silently accepted by another group's
	 * setter.
	 */
	public static final int AUTHENTICATION_BASIC  = 0;
	public static final int AUTHENTICATION_DIGEST = 1;
	public static final int AUTHENTICATION_TOKEN  = 2;

	/**
	 * All strings stay null until set; nothing here checks that a domain or credentials were
	 * supplied.
	 */
	private String  m_domain                   = null,
					m_services                 = null,
			        m_userName                 = null,
			        m_password                 = null,
			        m_userAgent                = null,
                    m_sslVerificationName      = null;
	/**
	 * The request timeout starts at 30000.
	 */
	private int     m_serviceDiscoveryType     = RESOLVE_BY_NAME,
	                m_requestTimeout           = 30000,
					m_responseType             = RESPONSE_TYPE_BY_CONTENT_TYPE,
					m_authentication           = AUTHENTICATION_BASIC;
	/**
	 * All boolean options start false.
	 */
	private boolean m_sslEnabled               = false,
	                m_ipv6Only                 = false,
					m_ignoreSslErrors          = false,
					m_reuseConnection          = false;

	public String  getDomain()                 {return m_domain;                 }
	public String  getServices()               {return m_services;               }
	public int     getServiceDiscoveryType()   {return m_serviceDiscoveryType;   }
	public boolean getSslEnabled()             {return m_sslEnabled;             }
	public String  getSslVerificationName()    {return m_sslVerificationName;    }
	public String  getUserName()               {return m_userName;               }
	public String  getPassword()               {return m_password;               }
	public String  getUserAgent()              {return m_userAgent;              }
	public int     getRequestTimeout()         {return m_requestTimeout;         }
	public boolean getIgnoreSslErrors()        {return m_ignoreSslErrors;        }
	public boolean getIPv6Only()               {return m_ipv6Only;               }
	public int     getResponseType()           {return m_responseType;           }
	public int     getAuthentication()         {return m_authentication;         }
	public boolean getReuseConnection()        {return m_reuseConnection;        }

	public void setDomain               (String  val) {m_domain                = val;}
	public void setServices             (String  val) {m_services              = val;}
	public void setServiceDiscoveryType (int     val) {m_serviceDiscoveryType  = val;}
	public void setSslEnabled           (boolean val) {m_sslEnabled            = val;}
	public void setSslVerificationName  (String  val) {m_sslVerificationName    = val;}
	public void setUserName             (String  val) {m_userName              = val;}
	public void setPassword             (String  val) {m_password              = val;}
	public void setUserAgent            (String  val) {m_userAgent             = val;}
	public void setRequestTimeout       (int     val) {m_requestTimeout        = val;}
	public void setIgnoreSslErrors      (boolean val) {m_ignoreSslErrors       = val;}
	public void setResponseType         (int     val) {m_responseType          = val;}
	public void setAuthentication       (int     val) {m_authentication        = val;}
	public void setReuseConnection      (boolean val) {m_reuseConnection       = val;}
}
