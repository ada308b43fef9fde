package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.ReqSign;

/** This class implements the communication to the secPKI API server.
 */

abstract class SecPkiApiClient
implements RequestSender
{
	private ValidationContext chainValidator;

	private SecPkiApiOptions options;
	
	private boolean soapMode;
	private String orgShortName;
	private HashSet<HashValue> trustedCertificates;
	private int timeoutSeconds;
	private TlsConfig tlsConfig;
	private boolean useHttpPost;
	private CardSlot serverCertificate;

	private ClientConfig config;
	private TCPHostPort[] servers;
	private boolean loadBalancing;
	private int nextServer;
	private int retryIntervalSeconds;
	private long[] lastAttemptTimes;
	private int maxRetries;
	private boolean reassignOnFailure;

	protected SecPkiApiClient(TCPHostPort[] servers, SecPkiApiOptions options, TlsConfig tlsConfig
	, HashSet<HashValue> trustedCertificates, String orgShortName, int timeoutSeconds
	, boolean soapMode, boolean useHttpPost, boolean loadBalancing, int retryIntervalSeconds
	, int maxRetries, boolean reassignOnFailure, ClientConfig config)
	{
		this.servers = servers;
		this.options = options;
		this.tlsConfig = tlsConfig;
		this.trustedCertificates = trustedCertificates;
		this.orgShortName = orgShortName;
		this.timeoutSeconds = timeoutSeconds;
		this.soapMode = soapMode;
		this.useHttpPost = useHttpPost;
		this.loadBalancing = loadBalancing;
		this.retryIntervalSeconds = retryIntervalSeconds;
		this.lastAttemptTimes = new long[servers.length];
		this.maxRetries = maxRetries;
		this.reassignOnFailure = reassignOnFailure;
		this.config = config;
	}

	/**
	 * Contact the server(s) with a failover strategy. That is, a secondary server
	 * will be contacted only if the communication with the primary has failed.
	 */
	protected Serializable sendWithFailover(SecPKIRequest request, boolean reuseConnection)
	throws ApduException
	{
		//handle failover

		// serversToCheck null means "no servers to check left"
		boolean [] serversToCheck = null;

    int numServers = servers.length;
    
		if (loadBalancing)
    {
      serversToCheck = new boolean[numServers];
      Arrays.fill(serversToCheck, true);
    }

		boolean iterating = numServers > 0;
		int currentServerNo = 0;
		int firstServerNo = nextServer;

		Exception exc = null;

		while (iterating)
		{
			if (loadBalancing)
			{
				//begin search for next server;
				currentServerNo = nextServer;

				//find next server index
				while (currentServerNo >= 0)
				{
					if (serversToCheck[currentServerNo])
					{
 						break;
					}//if

					currentServerNo = (currentServerNo + 1) % numServers;

					//wrapped around
					if (currentServerNo == firstServerNo)
					{
						currentServerNo = -1;
					}//if
				}//while

				//Point next iteration to next server.
				//In case we found not current server, this
				//will loop until all servers are checked.
				if (currentServerNo >= 0)
				{
					nextServer = (currentServerNo +1)  % numServers;
				}//if
			}//if

			// determine if a server is available
			iterating = currentServerNo >= 0
				  && currentServerNo < numServers;
			
			// try to contact server if there is one left
			if (iterating)
			{
				Log.info("SecPKIApi"
							+ ": Request is sent to server "
							+ currentServerNo
				 			+ ": "
							+ ((servers[currentServerNo] != null)
								? servers[currentServerNo].toString()
								: "null"));

				try
				{
					if (	(retryIntervalSeconds == 0)
						||	((retryIntervalSeconds * 1000)
								< (System.currentTimeMillis()
										- lastAttemptTimes[currentServerNo]))
					)
					{
						return sendToServer(request, reuseConnection
																, currentServerNo);
					}//if
					else
					{
						Log.warning("Not trying to reconnect to server "
								+ currentServerNo
								+ ", since " + retryIntervalSeconds
								+ " s have not yet passed since last attempt."
							);
					}//else
				}
				catch(Exception e)
				{
					exc = e;

					//prefer to let at least last failed attempt time intact
					if (retryIntervalSeconds > 0)
					{
						lastAttemptTimes[currentServerNo] = System.currentTimeMillis();
					}

					Log.error("Request could not be sent to server "
									+ currentServerNo + ": "
									+ e.getMessage());
				}//catch

				// take this server out of the loop
				if (loadBalancing)
				{
					serversToCheck[currentServerNo] = false;
				}//if
				else
				{
					currentServerNo++;
				}//else
			}//if
		}//while

		//report failure
		String message = Messages.get(95000000);
		if (null != exc)
		{
			message += " " + exc.getMessage();
		}//if
		throw new ApduException(message);
	}//sendWithFailover()


	/** This method makes sure that a <code>ValidationContext</code>
	 * object is present which can be used to verify the certificates
	 * of the server certificate chain returned on connecting.
	 *
	 * @return an instance of <code>ValidationContext</code>.
	 */
	private final ValidationContext getChainValidator()
	{
		if (null == chainValidator)
		{
			ValidationContextBuilder vcBuilder =
			new ValidationContextBuilder(config);
			ValidationSettings vs = vcBuilder.build();
			chainValidator = new ValidationContext(vs);
		}//if
		return chainValidator;
	}//getChainValidator()

	/**
	 * Sends the request to the server with the given index and returns
	 * the resulting response.
	 * @throws ApduException
	 */
	private final Serializable sendToServer(SecPKIRequest request, boolean reuseConnection
	, int serverNumber)
	throws ApduException
	{
		int numServer = servers.length;

		if (serverNumber < 0 || serverNumber >= numServer)
		{
      String[] args = new String[2];
      args[0] = "" + serverNumber; 
      args[1] = "" + numServer;           
			throw new ApduException(Messages.format(95000001, args));
		}//if

		try
		{
			return sendHttp(servers[serverNumber].getHostName()
											, servers[serverNumber].getPort()
											, request, reuseConnection);
		}
		catch(Exception e)
		{
			//this catch tries to get any(!) exception: tls runtime exceptions, etc.
			Log.exception(e);
			String [] args = new String[5];
			args[0]="TLS";
			args[1]=""+serverNumber;
			args[2]=""+numServer;
			args[3]=""+servers[serverNumber].getHostName();
			args[4]=""+servers[serverNumber].getPort();
			String message = Messages.format(95000002, args);
      message += e.getMessage();
      throw new ApduException(message);
		}//catch
	}//sendToServer()

	/** Check for the right server certificate. */
	public void verifyServerCertificate(CardSlot[] chain, String hostName)
	throws IOException
	{
		CardSlot[] intermediates = null;
		byte[] encodedCert = null;

		CardSlot cs;

		try
		{
			cs = chain[0];
			encodedCert = cs.getEncoded();
			if (chain.length > 1)
			{
				intermediates = new CardSlot[chain.length - 1];
				System.arraycopy(chain, 1, intermediates, 0, chain.length - 1);
			}//if
		}
		catch (Exception e)
		{
			throw new IOException(Messages.get(95000005)
			 + e);
		}//if
		this.serverCertificate = cs;

		boolean certOk = trustedCertificates != null
					&& trustedCertificates.contains(new HashValue(encodedCert));

		if (certOk)
		{
			Log.info("SecPKI server's certificate of "
				+ cs.getSubject().getName()
				+ " is identical to a configured trusted certificate.");
			return;
		}//if


		// Verify the certificate chain with the ValidationContext object.
		boolean isTrustPointExisting = trustedCertificates!=null
									&& !trustedCertificates.isEmpty();

		if (!isTrustPointExisting)
		{
			ValidationContext vc = getChainValidator();

			if (null != vc)
			{
				Vector messages = new Vector();
				Vector verifiedChain = new Vector();
				boolean onlyTrust = false;
				boolean checkCRLs = true;
				boolean trustSelfSignedCert = false;

				vc.setIntermediateCertificates(intermediates);

				if (1 == vc.validate(cs
							,new Date()
							,messages
							,verifiedChain
							,onlyTrust
							,checkCRLs
							,trustSelfSignedCert))
				{
					// We have successfully verified the server's certificate chain.
					// Now we need to compare the server name with the one of the
					// server's certificate.
					for (String hn : cs.getSubjectAltNames())
					{
						if (matchesHostName(hostName, hn))
						{
							Log.debug("SecPKI Server certificate of "
								+ cs.getSubject().getName()
								+ " contains the subject name "
								+ "\"" + hn + "\" which matches the connected host name "
								+ "\"" + hostName + "\".");
							return;
						}//if
					}//for
					Log.warning("SecPKI Server certificate of "
							+ cs.getSubject().getName()
							+ " does not contain a subject name matching the connected host name "
							+ "\"" + hostName + "\".");
				}// if validationCode
				else
				{
					Log.warning("SecPKI Server certificate of "
								+ cs.getSubject().getName() + " not accepted during certificate chain validation.");

					for (int i=0; i < messages.size(); i++)
					{
						Log.warning((String) messages.get(i));
					}//for(i)
				}//else
			}//if validationContext
		}//if
		int errorMessageNumber = (isTrustPointExisting)
																? 95000006
																: 95000007;
		String errorMessage = Messages.get(errorMessageNumber);
		Log.error(errorMessage + ((isTrustPointExisting) ? cs.toString() : ""));
		throw new IOException(errorMessage);
	}//verifyServerCertificate

	/**
	 * Checks whether the given host name matches the name given in the server certificate.
	 * The certificate name, after removing a leading '*.', must contain a dot
	 * that is not its first character. Then there are the following possibilities for a match:
	 * <ol>
	 * <li>The host name is identical with the name in the certificate.</li>
	 * <li>The name in the certificate starts with '*.' and the host name
	 * ends with '.' followed by the rest of the certificate name.</li>
	 * </ol>
	 *
	 * @param hostName the name of the server, the client connect to.
	 * @param certName a host name found in the certificate.
	 * @return <code>true</code>, if the host name {@code hostName} match the certified
	 * host name {@code certName}, <code>false</code> otherwise.
	 */
	public static boolean matchesHostName(String hostName, String certName)
	{
		// The host name is always converted in lower case.
		String lhostName = hostName.toLowerCase();
		// And lower case is canonical.
		String lcertName = certName.toLowerCase();

		boolean startsWithWc = lcertName.startsWith("*.");
		if (startsWithWc)
		{
			lcertName = lcertName.substring(2);
		}//if

		// At least one dot, not at the start.
		int dotPos = lcertName.indexOf('.');
		if (0 >= dotPos)
		{
			Log.warning("Certified host name " + certName
						+ " ignored since it does not contain enough dots.");
			return false;
		}//if

		return startsWithWc
		? lhostName.endsWith("." + lcertName)
		: lhostName.equals(lcertName);
	}//matchesHostName()

	/**
	 * Sends the request with failover. If enabled, a failed sign request
	 * is reassigned to the further servers one by one.
	 */
	protected Serializable sendRequest(SecPKIRequest request, boolean reuseConnection)
	throws ApduException
	{
			Serializable response = null;
			int retryNo = -1;
			boolean retry = true;
			boolean canReassign = false;
			ReqSign requestClone = null;

			if (reassignOnFailure
			&&	null != request && request instanceof ReqSign)
			{
				ReqSign req = (ReqSign) request;
				requestClone = req.cloneEveryThingButDocumentSigArray();
				requestClone.setDocumentSig(req.getDocumentSig().clone());
				canReassign = true;
			}//if

			while (retry)
			{
				try
				{
					if (retryNo < 0)
					{
						response = sendWithFailover(request, reuseConnection);
					}
					else
					{
						ReqSign clone = requestClone.cloneEveryThingButDocumentSigArray();
						clone.setDocumentSig(requestClone.getDocumentSig().clone());
						response = sendToServer(clone, reuseConnection, retryNo);
					}//if
					retry = false;
				}
				catch(ApduException e)
				{
					retryNo ++;
					if (canReassign
					&&	retryNo < maxRetries)
					{
						Log.warning(" Request failed: " + e + " Reassigning request to server "
							+ retryNo);
						continue;
					}//if
					else
					{
						if (canReassign)
						{
							Log.warning(" Request failed: " + e + " No server left to reassigning request.");
						}//if
						else
						{
							Log.exception(e);
						}//else
						throw e;
					}//else
				}//catch(ApduException e)
			}//while
		return response;
	}//sendRequest()

	/**
	 * Sends the request to the given host.
	 */
	private final Serializable sendHttp(String host, int port
							, SecPKIRequest request, boolean reuseConnection)
	throws ApduException, TlsException
	{
		final String RESOURCE = "/SecPkiApi";
		String url = "https://" + host + ":" + port + RESOURCE;

		try
		{
			if (null != request)
			{
				String reqOrgSn = request.getOrgShortName();
				if (null != reqOrgSn)
				{
					if (null != orgShortName)
					{
						Log.warning("Overwriting the default org short name \""
							+ orgShortName + "\" with the org"
							+ " short name \"" + reqOrgSn + "\" found in the current request.");
					}//if
				}//if
				else
				{
					request.setOrgShortName(orgShortName);
				}//else
			}//if

			if (null != request)
			{
				String customerRequestId = request.getCustomerRequestId();
				if (null != customerRequestId)
				{
					Log.info("Costumer Request ID: " + customerRequestId);
				}//if
			}//if

			byte[] requestData = SoapSerializer.serialize(request);

			if (useHttpPost)
			{
				Map headers = new HashMap();
				headers.put("Content-Type", "application/java-serialized-object");
				headers.put("Accept", "application/java-serialized-object");

				HttpResponse r =
						HttpClient.send(
									 url, "POST", headers, requestData, true
									, options.isUseJdkUrlConnection()
									, tlsConfig.getTlsParameters()
									, options.getTlsMinVersionMinor()
									, options.getTlsMaxVersionMinor()
									, this
									, false
									);
				if (r instanceof StreamHttpResponse)
				{
					return (SecPKIResponse) SoapSerializer.deserializeStream(
						new BufferedInputStream(((StreamHttpResponse)r).getInputStream()));
				}
				else
				{
					return (SecPKIResponse) SoapSerializer.deserialize(r.getBody());
				}
			}//if

			// get an open connection
			TlsConnection conn = null;

			String connectionHost = host;

			try
			{
										
				conn = new TlsConnection(tlsConfig.getTlsParameters()
																							, options.getTlsMinVersionMinor()
																							, options.getTlsMaxVersionMinor()
																							, host
																							, port
																							, reuseConnection
																							, connectionHost
																							, timeoutSeconds
																							);

				conn.setKeepAlive(true);

				// verify the certificate presented by the server
				this.serverCertificate = conn.getPeerCertificates()[0];
				verifyServerCertificate(conn.getPeerCertificates(), host);

				Serializable result = null;

				if (soapMode)
				{
					String soapUrl = "https://" + host + ":" + port + "/SOAP";
					byte[] soapData = SoapSerializer.createSoapRequest(request, soapUrl);

					OutputStream os = conn.getOutputStream();

					os.write(soapData);
					os.flush();

					InputStream is = conn.getInputStream();

					HttpResponseHeader respHead = new HttpResponseHeader(is);

					final boolean isOk = 200 == respHead.getStatusCode();
					if (! isOk)
					{
						Log.warning("SOAP request failed: " + respHead.getStatusMessage());
					}//if

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					long length = respHead.getContentLength();
					if (length <= 0)
					{
						StreamUtil.copy(is, baos);
					}//if
					else
					{
						StreamUtil.copy(is, baos, length);
					}//else
					soapData = baos.toByteArray();

					if (null == soapData)
					{
						throw new ApduException(
						Messages.format (95000008,soapUrl));
					}//if
					else
					{
						XmlElement envelope;
						XmlElement body;
						XmlElement fault;

						try
						{
							envelope = XmlParser.parse(soapData);

							if (null == envelope)
							{
								throw new ApduException(
								Messages.get(95000009));
							}//if

							body = envelope.getChild(null,"Body");
							if (null == body)
							{
								throw new ApduException(
								Messages.get(95000010));
							}//if

							fault = body.getChild(null,"Fault");
							if (fault != null)
							{
								StringBuffer faultString = new StringBuffer();
								Integer secPkiStatusCode = null;
								XmlElement faultcode = fault.getChild(null, "faultcode");
								if (null != faultcode)
								{
									faultString.append(faultcode.getText());
									try
									{
										secPkiStatusCode = new Integer(faultcode.getText());
									}//try
									catch (NumberFormatException nfe)
									{
										Log.error("Status code is no integer: " + faultcode.getText());
									}//catch
								}//if

								XmlElement faultdetail = fault.getChild(null,"detail");
								if (null != faultdetail)
								{
									XmlElement realFaultDetail = null;
									String namespace = null;
									try
									{
										realFaultDetail = faultdetail.getChild(namespace, null);
									}
									catch(ParseException pe)
									{
										Log.warning("Could not get the SecPKI response object within the SOAP fault's detail: "
										+  pe.getMessage());
										Log.exception(pe);
									}//catch

									if (null != realFaultDetail)
									{
										XmlElement responseElement = null;
										try
										{
											responseElement = realFaultDetail.getChild(null, null);
										}
										catch(ParseException pe)
										{
											Log.warning("Could not get the unwrapped SecPKI response object within the SOAP fault: "
											+ pe.getMessage());
											Log.exception(pe);
										}//catch

										if (null != responseElement)
										{
											String strClass = responseElement.getName();
											Serializable ser= null;
											Class clazz;

											try
											{
												clazz = Class.forName(strClass);
												ser = SoapSerializer.fromSoapElement(clazz, responseElement);
											}
											catch(Exception cnfe)
											{
												Log.warning(Messages.format(95000016,strClass)
																							+ cnfe);
												Log.exception(cnfe);
											}//catch

											if (   null != ser
											&& ser instanceof SecPKIResponse)
											{
												SecPKIResponse resp = (SecPKIResponse) ser;
												if (null != secPkiStatusCode
														&&	resp.getStatusCode() != secPkiStatusCode.intValue())
												{
													String msg  = "SOAP fault code "
																						+ secPkiStatusCode
																						+ " differs from the contained SecPKI response status "
																						+ resp.getStatusCode();
													throw new ApduException(msg);
												}//if

												return resp;
											}//if
										}//if
									}//if
								}//if

								XmlElement faultstring = fault.getChild(null,"faultstring");
								if (null != faultstring)
								{
									faultString.append(faultstring.getText());
								}//if
								if (null != secPkiStatusCode)
								{
									throw new ApduException(
										secPkiStatusCode.intValue()
										, Messages.get(95000012)
											+ faultString.toString());
								}//if
								else
								{
									throw new ApduException(
									Messages.get(95000012)
									+ faultString.toString());
								}//else
							}//if
						}//if
						catch(ParseException pe)
						{
							Log.exception(pe);
							throw new ApduException(Messages.get(95000013)
							+ pe);
						}//catch

						try
						{
							body = body.getChild(null, null);
						}
						catch(ParseException pe)
						{
							Log.exception(pe);
							throw new ApduException(Messages.format (95000014,"")
							+ pe);
						}//catch
						if (null == body)
						{
							throw new ApduException(Messages.format (95000015,"result"));
						}//if

						try
						{
							body = body.getChild(null, null);
						}
						catch(ParseException pe)
						{
							Log.exception(pe);
							throw new ApduException(
							Messages.format (95000014, " object")+ pe);
						}//catch
						if (null == body)
						{
							throw new ApduException(Messages.format (95000015,"response"));
						}//if
						else
						{
							String strClass = body.getName();
							Class clazz = null;
							try
							{
								clazz = Class.forName(strClass);
								result = SoapSerializer.fromSoapElement(clazz, body);
							}
							catch(Exception ce)
							{
								Log.exception(ce);
								throw new ApduException(Messages.format (95000016,strClass)
								+ ce);
							}//catch

							if (null == result)
							{
								throw new ApduException(Messages.get(95000017));
							}//if
						}//else
					}//else
				}//if soapmode
				else
				{
					OutputStream os = conn.getOutputStream();
					os.write(requestData);
					os.flush();

					InputStream is = conn.getInputStream();
					result = (SecPKIResponse) SoapSerializer.deserializeStream(
													new BufferedInputStream(is));
				}//else
		
				return result;
			}//try
			catch (Throwable e2)
			{
				throw e2;
			}//catch
			finally
			{
				try
				{
					if(null != conn) 
					{
						conn.close();
					}//if
				}
				catch (Exception e2)
				{
					Log.exception(e2, "close");
				}
			}//finally
		}//try
		catch (IOException e)
		{
			Log.exception(e);
			throw new ApduException(Messages.get(95000018)
								+ e);
		}//catch
	}//sendHttp()

	/** Returns the number of possible servers the client can contact. */
	public int getServerCount()
	{
		return (servers == null)
		? (0)
		: (servers.length);
	}//getServerCount()

  /**
   * Returns the primary host to which the client connects.
   */
  public TCPHostPort getPrimaryHost()
  {
    return (servers == null)
    ? null
    : (servers.length < 1)
      ? null
      : servers[0];
  }//getPrimaryHost
}//class SecPkiApiClient
