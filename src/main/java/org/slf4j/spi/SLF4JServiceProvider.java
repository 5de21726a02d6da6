/*
 * Contract a logging backend fulfils: set-up, a requested API version and a logger factory.
 */
package org.slf4j.spi;

public interface SLF4JServiceProvider {
	public void initialize();
	public String getRequestedApiVersion();
	public org.slf4j.ILoggerFactory getLoggerFactory();
}
