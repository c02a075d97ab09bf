/*
 * Holds a column's name and long-text flag. Descriptors with the same name and flag are equal,
 * which the column Vector comparison in TableDescriptor.equals relies on.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.Serializable;

/**
 * Describes a column of a metric table: its name, and whether its values
 * are long text (uploaded once, by digest).
 */
public class ColumnDescriptor implements Serializable
{
   private static final long serialVersionUID = 7725109363150237446L;

   private String m_strColumnName = null;
   private boolean m_bLongText = false;

   ColumnDescriptor(String columnName, boolean isLongText)
   {
      m_strColumnName = columnName;
      m_bLongText = isLongText;
   }

   public boolean equals(Object obj)
   {
      if (!(obj instanceof ColumnDescriptor))
      {
         return false;
      }
      ColumnDescriptor cd = (ColumnDescriptor)obj;

      // Names are compared through TableDescriptor.equal, so two null names count as equal.
      return TableDescriptor.equal(m_strColumnName, cd.m_strColumnName) && (m_bLongText == cd.m_bLongText);
   }

   public String getColumnName()
   {
      return m_strColumnName;
   }

   public boolean isLongText()
   {
      return m_bLongText;
   }
}
