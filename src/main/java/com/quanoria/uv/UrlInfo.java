/*
 * Parses an application connection URL into immutable parts and rebuilds strings from them.
 * parseUrl splits off the query, then the protocol, an optional host and port, and up to three
 * path parts for application, instance and scope. It passes these to the seven-argument
 * constructor, which checks protocol and port and fills blank parts with the DEFAULT_ constants.
 * getApp and toString reassemble the path, leaving out an instance or scope equal to its default.
 * equals and hashCode compare case-insensitively and ignore the query parameters.
 */
package com.quanoria.uv;

import java.io.Serializable;
import java.util.Locale;

/**
 * Helper class for URL parsing and reference holding.
 */
public final class UrlInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_HOST                 = "localhost";
    public static final String DEFAULT_APPLICATION          = "";
    public static final String DEFAULT_APPLICATION_INSTANCE = "_definst_";
    public static final String DEFAULT_SCOPE_INSTANCE       = "/";

    public final String protocol;
    public final String host;
    public final int port;

    /**
     * Application name.
     */
    public final String app;

    /**
     * Application instance name.
     */
    public final String instance;

    /**
     * Scope within the application instance.
     */
    public final String scope;

    /**
     * URL query parameters.
     */
    public final String parameters;

    /**
     * Parses an application connection url of the form:
     *
     * protocol:[//host][:port]/app/[instance[/scope]][?parameters]
     *
     * @param url string to parse
     * @param defaultPort port used when the url defines none
     * @return information about application connection url
     * @throws IllegalArgumentException parameter format is wrong
     */
    public static UrlInfo parseUrl(String url, int defaultPort) throws IllegalArgumentException
    {
        // Start values: port falls back to defaultPort, and parts left null here are replaced by
        // defaults in the constructor.
        int port = defaultPort;
        String app = DEFAULT_APPLICATION;
        String instance = null;
        String host = null;
        String scope = null;
        String parameters = null;

        int index = url.indexOf('?');

        if (index >= 0)
        {
            parameters = url.substring(index + 1);
            url = url.substring(0, index);
        }

        String protocol;
        try
        {
            // With no ':' indexOf returns -1 and substring throws, which the catch reports as a
            // format error; the same holds for every out-of-range charAt or substring below.
            index = url.indexOf(':');
            protocol = url.substring(0, index);
            index++;

            if(url.charAt(index) == '/' && url.charAt(index + 1) == '/')
            {
                // host is defined
                int colon = url.indexOf(':', index + 2);
                int slash = url.indexOf('/', index + 2);

                int pos;
                // The host ends at whichever of ':' or '/' comes first; if neither follows, pos
                // stays -1 and substring throws, so a host must be followed by a port or a path.
                if(colon < 0)
                {
                    pos = slash;
                }
                else
                {
                    if(slash < 0)
                    {
                        pos = colon;
                    }
                    else
                    {
                        pos = Math.min(colon, slash);
                    }
                }
                host = url.substring(index + 2, pos);
                index = pos;
            }
            if(url.charAt(index) == ':')
            {
                // port is defined
                int pos = url.indexOf('/', index + 1);

                // No path after the port: the port runs to the end and index moves to the end, so
                // app becomes empty; a non-numeric port makes parseInt throw, which the catch
                // turns into IllegalArgumentException.
                if(pos < 0)
                {
                    port = Integer.parseInt(url.substring(index + 1));
                    index = url.length();
                }
                else
                {
                    if(pos < 0)
                    {
                        port = Integer.parseInt(url.substring(index + 1));
                        index = pos;
                    }
                    else
                    {
                        port = Integer.parseInt(url.substring(index + 1, pos));
                        index = pos;
                    }
                }
            }

            // Remainder from the current position; if it does not start with '/' (as in
            // 'rtmp:live') it is kept whole as the application name.
            app = url.substring(index);

            if(app.length() > 0 && app.startsWith("/"))
            {
                index = app.indexOf('/', 1);
                if(index >= 0)
                {
                    String remaining = app;
                    app = remaining.substring(1, index);
                    // A path like '/live/' leaves remaining empty, so instance becomes '' and the
                    // constructor replaces it with '_definst_'.
                    remaining = remaining.substring(index + 1);

                    index = remaining.indexOf('/');
                    if(index >= 0)
                    {
                        instance = remaining.substring(0, index);
                        // The scope keeps its leading '/', which is why getApp and toString append
                        // it without a separator.
                        scope = remaining.substring(index);
                    }
                    else
                    {
                        // a single segment after the application is the instance
                        instance = remaining;
                    }
                }
                else
                {
                    // For '/live' with no further slash, everything after the first slash is the
                    // application.
                    app = app.substring(1);
                }
            }
        }
        catch(Exception ex)
        {
            throw new IllegalArgumentException("Parameter url has wrong format. Please use: 'protocol:[//host][:port]/app/[instance[/scope]][?parameters]' format");
        }

        // Built outside the try, so a port of zero or less, parsed or from defaultPort, raises the
        // constructor's own IllegalArgumentException rather than the format message.
        return new UrlInfo(protocol, host, port, app, instance, scope, parameters);
    }

    public UrlInfo(String protocol,
                   String host,
                   int port,
                   String app)
    {
        this(protocol, host, port, app, null, null, null);
    }

    /**
     * After this runs, host, app, instance and scope are never null, since null or whitespace-only
     * values (checked with trim) become the DEFAULT_ constants; only parameters may stay null.
     */
    public UrlInfo(String protocol,
                   String host,
                   int port,
                   String app,
                   String instance,
                   String scope,
                   String parameters)
    {
        if(protocol == null)
        {
            throw new IllegalArgumentException("Parameter 'protocol' is null");
        }
        if(port <= 0)
        {
            throw new IllegalArgumentException("Parameter 'port' is invalid: " + port);
        }

        this.protocol = protocol;
        this.host = (host != null && host.trim().length() != 0) ? host : DEFAULT_HOST;
        this.port = port;

        this.app = (app != null && app.trim().length() != 0) ? app : DEFAULT_APPLICATION;
        this.instance = (instance != null && instance.trim().length() != 0) ? instance : DEFAULT_APPLICATION_INSTANCE;
        this.scope = (scope != null && scope.trim().length() != 0) ? scope : DEFAULT_SCOPE_INSTANCE;
        this.parameters = parameters;
    }

    /**
     * Returns the application path without protocol, host or port: 'live' alone for default
     * instance and scope, or 'live/inst/a/b?x=1' when all parts are set.
     */
    public String getApp()
    {
        StringBuffer sb = new StringBuffer(128);

        sb.append(this.app);

        if(this.instance != null && !DEFAULT_APPLICATION_INSTANCE.equals(this.instance))
        {
            sb.append("/").append(this.instance);
        }

        if(this.scope != null && !DEFAULT_SCOPE_INSTANCE.equals(this.scope))
        {
            sb.append(this.scope);
        }

        if(this.parameters != null)
        {
            sb.append("?").append(this.parameters);
        }

        return sb.toString();
    }

    @Override
    public int hashCode()
    {
        // Uses only protocol and port, which equals() also compares, so equal objects share a
        // hash. The protocol is lower-cased to match the case-insensitive check in equals.
        return this.protocol.toLowerCase(Locale.ROOT).hashCode() + this.port;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
        {
            return false;
        }

        if(obj == this)
        {
            return true;
        }

        if(!(obj instanceof UrlInfo))
        {
            return false;
        }

        final UrlInfo that = (UrlInfo)obj;

        // Protocol, host, app, instance and scope are compared ignoring case and the port exactly;
        // parameters take no part, so two URLs differing only in the query are equal.
        if(!this.protocol.equalsIgnoreCase(that.protocol))
        {
            return false;
        }

        if(!this.host.equalsIgnoreCase(that.host))
        {
            return false;
        }

        if(this.port != that.port)
        {
            return false;
        }

        if(!this.app.equalsIgnoreCase(that.app))
        {
            return false;
        }

        if(this.instance == null)
        {
            if(that.instance != null)
            {
                return false;
            }
        }
        else
        {
            if(!this.instance.equalsIgnoreCase(that.instance))
            {
                return false;
            }
        }

        if(this.scope == null)
        {
            if(that.scope != null)
            {
                return false;
            }
        }
        else
        {
            if(!this.scope.equalsIgnoreCase(that.scope))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer(128);

        sb.append(protocol).append(":");

        if(this.host != null)
        {
            sb.append("//").append(this.host);
        }

        if(this.port > 0)
        {
            sb.append(":").append(this.port);
        }

        sb.append("/").append(this.app);

        if(this.instance != null && !DEFAULT_APPLICATION_INSTANCE.equals(this.instance))
        {
            sb.append("/").append(this.instance);
        }

        if(this.scope != null && !DEFAULT_SCOPE_INSTANCE.equals(this.scope))
        {
            sb.append(this.scope);
        }

        if(this.parameters != null)
        {
            sb.append("?").append(this.parameters);
        }

        return sb.toString();
    }
}
