// Stand-in for the HTTPClient library's NVPair: a name and a value (form field, header, or user
// and password).
package HTTPClient;

/**
 * A name/value pair.
 */
public class NVPair
{
    private final String m_name;
    private final String m_value;

    public NVPair(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }
}
