package org.slf4j.e;

public interface b_2 {
	public void a();
	public String b();
	public org.slf4j.ILoggerFactory c();
}
