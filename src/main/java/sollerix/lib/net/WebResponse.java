/*
 * Holds a request's outcome as a status type plus a trimmed text body; the nested enum maps
 * numeric HTTP codes, and a few non-HTTP values used by WebClient, to named types.
 */
package sollerix.lib.net;

public class WebResponse {

	public enum StatusCodeType {
		Error(-1),
		Unknown(0),
		/**
		 * Shares code 0 with Unknown; fromCode(0) returns Unknown because it is declared first, so
		 * NoConnection appears only when named directly.
		 */
		NoConnection(0),

		InvalidUrl(1),

		OK(200),
		Created(201),
		Accepted(202),
		NonAuthoritative(203),
		NoContent(204),
		PartialContent(206),

		Found(302),
		BadRequest(400),
		Unauthorized(401),
		PaymentRequired(402),
		Forbidden(403),
		NotFound(404),
		MethodNotAllowed(405),
		NotAcceptabled(406),
		RequestTimeout(408),
		Gone(410),
		UnsupportedMediaType(415),
		AuthenticationTimeout(419),
		TooManyRequests(429),
		NoResponse(444),
		Redirect(451),

		InternalServerError(500),
		NotImplemented(501),
		BadGateway(502),
		ServiceUnavailable(503);

		private int code;

		private StatusCodeType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Scans in declaration order; an unlisted code such as 304 gives Unknown.
		 */
		public static StatusCodeType fromCode(int code) {
			for (StatusCodeType c : StatusCodeType.values())
				if (c.getCode() == code) return c;

			return Unknown;
		}
	}
	
	private StatusCodeType statusCode;
	private String body;
	
	public WebResponse(StatusCodeType statusCode, String body) {
		this.statusCode = StatusCodeType.Unknown;
		this.body = "";
		this.statusCode = statusCode;
		// A null body becomes an empty string, and surrounding whitespace, such as a trailing
		// newline kept by WebClient, is trimmed.
		this.body = (body == null ? "" : body).trim();
	}
	
	public String getBody() {
		return this.body;
	}

	public StatusCodeType getStatusCode() {
		return this.statusCode;
	}
}
