/*
 * Stores connector settings as string properties under fixed keys, so the whole set can be saved
 * or loaded through the inherited Properties methods. Booleans are kept as "true" or "false" text
 * and byte arrays as Base64 text, and passing null to either byte-array setter removes its key.
 */
package welroren.secsignersigg;

import java.util.Properties;

class ConnectorSettings extends Properties
{
	public ConnectorSettings()
	{
	}
	
	public void setConnectorActive(boolean active)
	{
		setProperty("connectorActive", Boolean.toString(active));
	}
	public boolean isConnectorActive()
	{
		// A missing key gives null, which parseBoolean reads as false, so an unset flag means
		// inactive.
		return Boolean.parseBoolean(getProperty("connectorActive"));
	}
	
	/**
	 * Unlike the byte-array setters, the string setters do not turn null into a removal;
	 * Properties rejects a null value with a NullPointerException.
	 */
	public void setConnectorUrl(String url)
	{
		setProperty("connectorUrl", url);
	}
	public String getConnectorUrl()
	{
		return getProperty("connectorUrl");
	}
	
	public void setMandantId(String mandantId)
	{
		setProperty("mandantId", mandantId);
	}
	public String getMandantId()
	{
		return getProperty("mandantId");
	}
	
	public void setWorkplaceId(String workplaceId)
	{
		setProperty("workplaceId", workplaceId);
	}
	public String getWorkplaceId()
	{
		return getProperty("workplaceId");
	}
	
	public void setClientSystemId(String clientSystemId)
	{
		setProperty("clientSystemId", clientSystemId);
	}
	public String getClientSystemId()
	{
		return getProperty("clientSystemId");
	}
	
	public void setUserId(String userId)
	{
		setProperty("userId", userId);
	}
	public String getUserId()
	{
		return getProperty("userId");
	}
	
	public void setHttpUserName(String httpUserName)
	{
		setProperty("httpUserName", httpUserName);
	}
	
	public String getHttpUserName()
	{
		return getProperty("httpUserName");
	}
	
	public void setHttpUserPassword(String httpUserPassword)
	{
		setProperty("httpUserPassword", httpUserPassword);
	}
	
	public String getHttpUserPassword()
	{
		return getProperty("httpUserPassword");
	}
	
	public void setAllowedConnectorTlsCertDer(byte[] der)
	{
		if (null == der)
		{
			// Removing the key makes the getter return null again, since Properties cannot store a
			// null value.
			remove("allowedConnectorTlsCertDer");
		}
		else
		{
			setProperty("allowedConnectorTlsCertDer", Base64.encode(der));
		}
	}
	public byte[] getAllowedConnectorTlsCertDer()
	{
		String value = getProperty("allowedConnectorTlsCertDer");
		// An absent key yields null without decoding, matching the null case of the setter.
		return (null == value) ? null : Base64.decode(value);
	}
	
	public void setTlsClientAuthKeyBase64(byte[] pkcs12)
	{
		if (null == pkcs12)
		{
			remove("tlsClientAuthKeyBase64");
		}
		else
		{
			setProperty("tlsClientAuthKeyBase64", Base64.encode(pkcs12));
		}
	}
	public byte[] getTlsClientAuthKeyBase64()
	{
		String value = getProperty("tlsClientAuthKeyBase64");
		return (null == value) ? null : Base64.decode(value);
	}
	
	public void setTlsClientAuthKeyPassword(String password)
	{
		setProperty("tlsClientAuthKeyPassword", password);
	}
	public String getTlsClientAuthKeyPassword()
	{
		return getProperty("tlsClientAuthKeyPassword");
	}
}
