/*
 * Holds a metric table's name, its optional CMDB package, type and model names, and its ordered
 * column descriptors; TargetMetadata adds columns through the live Vector that getColDescs
 * returns. equals compares every name null-safely and the columns in order, and a non-null CMDB
 * package alone marks the table as a CMDB configuration item.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.Serializable;
import java.util.Vector;

/**
 * Describes the table a metric fills: its name, its columns in order, and
 * for a CMDB configuration item its CMDB package, type and model type.
 */
public class TableDescriptor implements Serializable
{
   private static final long serialVersionUID = -4519622390867314205L;

   private String m_strTableName = null;
   private String m_strCmdbPackageName = null;
   private String m_strCmdbTypeName = null;
   private String m_strCmdbModelType = null;

   /** The ColumnDescriptor objects, in the order of the row values. */
   private Vector m_colDescs = new Vector();

   TableDescriptor(String tableName, String cmdbPackageName, String cmdbTypeName, String cmdbModelType)
   {
      m_strTableName = tableName;
      m_strCmdbPackageName = cmdbPackageName;
      m_strCmdbTypeName = cmdbTypeName;
      m_strCmdbModelType = cmdbModelType;
   }

   /**
    * Two descriptors are equal when their names, CMDB names and columns are.
    */
   public boolean equals(Object obj)
   {
      if (!(obj instanceof TableDescriptor))
      {
         return false;
      }
      TableDescriptor td = (TableDescriptor)obj;

      // Column order counts: the same columns in another order make the descriptors unequal,
      // because Vector.equals compares position by position.
      return equal(m_strTableName, td.m_strTableName)
          && equal(m_strCmdbPackageName, td.m_strCmdbPackageName)
          && equal(m_strCmdbTypeName, td.m_strCmdbTypeName)
          && equal(m_strCmdbModelType, td.m_strCmdbModelType)
          && m_colDescs.equals(td.m_colDescs);
   }

   static boolean equal(String a, String b)
   {
      // Null-safe string equality, shared with ColumnDescriptor; two nulls are equal.
      return (a == null) ? (b == null) : a.equals(b);
   }

   public String getCmdbModelType()
   {
      return m_strCmdbModelType;
   }

   public String getCmdbPackageName()
   {
      return m_strCmdbPackageName;
   }

   public String getCmdbTypeName()
   {
      return m_strCmdbTypeName;
   }

   public Vector getColDescs()
   {
      // Returns the internal Vector itself, so callers' additions change this descriptor; the
      // metadata parser fills the columns this way.
      return m_colDescs;
   }

   public String getTableName()
   {
      return m_strTableName;
   }

   /**
    * Indicates if the table is a CMDB configuration item (it names a CMDB package).
    */
   public boolean isCmdbConfigurationItem()
   {
      // Only the package is tested, so a table with CMDB_TYPE but no CMDB_PACKAGE is not a
      // configuration item.
      return m_strCmdbPackageName != null;
   }
}
