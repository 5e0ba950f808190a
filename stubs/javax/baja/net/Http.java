// Stand-in for the framework's networking API (javax.baja.net): HTTP constants and the reason
// phrase of a status code.
package javax.baja.net;

public final class Http
{
  private Http() {}

  public static String getReasonPhrase(int code)
  {
    switch (code)
    {
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 304: return "Not Modified";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 409: return "Conflict";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 503: return "Service Unavailable";
      default: return "HTTP " + code;
    }
  }
}
