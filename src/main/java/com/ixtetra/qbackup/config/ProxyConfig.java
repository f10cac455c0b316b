/*
 * Holds proxy settings as a root proxyConfig XML document: a host and port each for HTTP, HTTPS
 * and SOCKS, plus one string of hosts exempt from the HTTP proxy. The nested ProxySettings type is
 * reused for all three proxies and serialized as host then port.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "proxyConfig")
@XmlType(name = "ProxyConfig", propOrder = {"httpProxy", "httpsProxy", "socksProxy", "httpNonProxyHosts"})
public class ProxyConfig {
	@XmlType(name = "Proxy", propOrder = {"host", "port"})
	public static class ProxySettings {
		private String host;
		// With the no-arg constructor, host stays null and port stays 0 until set or read from
		// XML.
		private int port;

		public ProxySettings() {
		}

		public ProxySettings(final String host, final int port) {
			this.host = host;
			this.port = port;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}

	// Each proxy starts as an empty ProxySettings, so its getter is non-null unless a setter
	// stores null.
	private ProxySettings httpProxy = new ProxySettings();
	private ProxySettings httpsProxy = new ProxySettings();
	private ProxySettings socksProxy = new ProxySettings();
	// Kept as a single raw string; nothing here splits or checks it.
	private String httpNonProxyHosts;

	public ProxySettings getHttpProxy() {
		return httpProxy;
	}

	public void setHttpProxy(ProxySettings httpProxy) {
		this.httpProxy = httpProxy;
	}

	public ProxySettings getHttpsProxy() {
		return httpsProxy;
	}

	public void setHttpsProxy(ProxySettings httpsProxy) {
		this.httpsProxy = httpsProxy;
	}

	public ProxySettings getSocksProxy() {
		return socksProxy;
	}

	public void setSocksProxy(ProxySettings socksProxy) {
		this.socksProxy = socksProxy;
	}

	public String getHttpNonProxyHosts() {
		return httpNonProxyHosts;
	}

	public void setHttpNonProxyHosts(String httpNonProxyHosts) {
		this.httpNonProxyHosts = httpNonProxyHosts;
	}
}
