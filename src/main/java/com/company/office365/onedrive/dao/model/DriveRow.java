/*
 * Maps one drive to a 12-column database row, keeping its values in an Object array handed to the
 * base class at construction. Index constants fix each column's slot, and the static arrays of
 * names, Java classes, JDBC types and common index definitions follow that same order; the
 * base-class overrides return each one whole. Typed accessors read and write single slots, and the
 * getters cast stored values back to String, Timestamp, DriveType, DriveRelationship, Status or
 * Long. No column is declared nullable.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.gate.model.item.DriveType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import static java.sql.JDBCType.*;

public class DriveRow extends AbstractRow {
	private static final long serialVersionUID = 383018041296963060L;
	/**
	 * These slot positions are shared by every parallel array below. TOTAL_COLUMN_COUNT is 12, one
	 * past POINT_ID_INDEX, and sizes the value array, so adding a column means a new index, a
	 * raised count and a matching entry in each array.
	 */
	public static final int	ID_INDEX					= 0,
							NAME_INDEX					= 1,
							EXTERNAL_ID_INDEX			= 2,
							CREATED_INDEX				= 3,
							MODIFIED_INDEX				= 4,
							CHECKSUM_INDEX				= 5,
							TYPE_INDEX					= 6,
							RELATIONSHIP_INDEX			= 7,
							STATUS_INDEX				= 8,
							TOTAL_SIZE_INDEX			= 9,
							USED_SIZE_INDEX				= 10,
							POINT_ID_INDEX				= 11,
							TOTAL_COLUMN_COUNT			= 12;
	public static final int[] COLUMN_INDEXES = new int[] { ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX,
			                                               CHECKSUM_INDEX, TYPE_INDEX, RELATIONSHIP_INDEX, STATUS_INDEX, TOTAL_SIZE_INDEX,
			                                               USED_SIZE_INDEX, POINT_ID_INDEX
														 };


	public static final String	ID_SUFFIX				= "DD",
								TABLE_NAME				= "Office365Drives",
								ID_COLUMN_NAME			= "DriveId",
								NAME_COLUMN_NAME		= "Name",
								EXTERNAL_ID_COLUMN_NAME	= "ExternalDriveId",
								CREATED_COLUMN_NAME		= "Created",
								MODIFIED_COLUMN_NAME	= "Modified",
								CHECKSUM_COLUMN_NAME	= "Checksum",
								TYPE_COLUMN_NAME		= "Type",
								RELATIONSHIP_COLUMN_NAME= "Relationship",
								STATUS_COLUMN_NAME		= "Status",
								TOTAL_SIZE_COLUMN_NAME	= "TotalSize",
								USED_SIZE_COLUMN_NAME	= "UsedSize",
								POINT_ID_COLUMN_NAME	= "PointId";
	
	/**
	 * Entry i names the database column for slot i; for example, COLUMN_NAMES[RELATIONSHIP_INDEX]
	 * is "Relationship".
	 */
	public static final String[] COLUMN_NAMES = new String[] 	{ ID_COLUMN_NAME, NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME,
																  CHECKSUM_COLUMN_NAME, TYPE_COLUMN_NAME, RELATIONSHIP_COLUMN_NAME, STATUS_COLUMN_NAME, 
																  TOTAL_SIZE_COLUMN_NAME, USED_SIZE_COLUMN_NAME, POINT_ID_COLUMN_NAME
																};
	/**
	 * Gives the Java type for each slot; the type and relationship slots hold the DriveType and
	 * DriveRelationship enums. Each getter casts the stored Object to the type at its position, so
	 * a value of another type in that slot throws a ClassCastException on read.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class<?>[] { String.class, String.class, String.class, Timestamp.class, Timestamp.class,
																	 String.class, DriveType.class, DriveRelationship.class, Status.class, 
																	 Long.class, Long.class, String.class
																  };
	/**
	 * Gives the SQL type for each slot: both enum slots are VARCHAR, status is CHAR, and the two
	 * size slots are BIGINT to match their Long classes.
	 */
	public static final JDBCType[] COLUMN_TYPES = new JDBCType[]   { VARCHAR, VARCHAR, VARCHAR, TIMESTAMP, TIMESTAMP, VARCHAR, VARCHAR, VARCHAR, CHAR,
																																  BIGINT, BIGINT, VARCHAR
																									};
	public static final int[] PRIMARY_INDEXES = new int[] { ID_INDEX };
	/**
	 * Empty because no column may be null; NOT_NULL_INDEXES lists all 12 slots instead.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] {  };
	public static final int[] NOT_NULL_INDEXES = new int[] { ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX,
															 CHECKSUM_INDEX, TYPE_INDEX, RELATIONSHIP_INDEX, STATUS_INDEX,
															 TOTAL_SIZE_INDEX, USED_SIZE_INDEX, POINT_ID_INDEX
															};
	/**
	 * Slots 0, 2, 5, 8 and 11 (internal id, external id, checksum, status and point id) carry a
	 * predefined index definition; null marks a slot without one.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] { IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, null, null,
																				   IndexDefinition.CHECKSUM, null, null, IndexDefinition.STATUS, null,
																				   null, IndexDefinition.POINT_ID
																				 };
	
	/**
	 * The array passed to the base class starts with TOTAL_COLUMN_COUNT null slots, one per
	 * column.
	 */
	public DriveRow() {
		super(new Object[TOTAL_COLUMN_COUNT]);
	}

	public void setId(String id) {
		setColumnValue(ID_INDEX, id);
	}
	public String getId() {
		return (String) getGenericColumnValue(ID_INDEX);
	}

	public void setName(String name) {
		setColumnValue(NAME_INDEX, name);
	}
	public String getName() {
		return (String) getGenericColumnValue(NAME_INDEX);
	}
	
	public void setExternalId(String externalId) {
		setColumnValue(EXTERNAL_ID_INDEX, externalId);
	}
	public String getExternalId() {
		return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
	}
	
	public void setCreated(Timestamp created) {
		setColumnValue(CREATED_INDEX, created);
	}
	public Timestamp getCreated() {
		return (Timestamp) getGenericColumnValue(CREATED_INDEX);
	}
	
	public void setModified(Timestamp modified) {
		setColumnValue(MODIFIED_INDEX, modified);
	}
	public Timestamp getModified() {
		return (Timestamp) getGenericColumnValue(MODIFIED_INDEX);
	}
	
	public void setChecksum(String checksum) {
		setColumnValue(CHECKSUM_INDEX, checksum);
	}
	public String getChecksum() {
		return (String) getGenericColumnValue(CHECKSUM_INDEX);
	}
	
	public void setType(DriveType type) {
		setColumnValue(TYPE_INDEX, type);
	}
	public DriveType getType() {
		return (DriveType) getGenericColumnValue(TYPE_INDEX);
	}
	
	public void setRelationship(DriveRelationship relationship) {
		setColumnValue(RELATIONSHIP_INDEX, relationship);
	}
	public DriveRelationship getRelationship() {
		return (DriveRelationship) getGenericColumnValue(RELATIONSHIP_INDEX);
	}
	
	public void setStatus(Status status) {
		setColumnValue(STATUS_INDEX, status);
	}
	public Status getStatus() {
		return (Status) getGenericColumnValue(STATUS_INDEX);
	}
	
	public void setTotalSize(Long totalSize) {
		setColumnValue(TOTAL_SIZE_INDEX, totalSize);
	}
	public Long getTotalSize() {
		return (Long) getGenericColumnValue(TOTAL_SIZE_INDEX);
	}
	
	public void setUsedSize(Long usedSize) {
		setColumnValue(USED_SIZE_INDEX, usedSize);
	}
	public Long getUsedSize() {
		return (Long) getGenericColumnValue(USED_SIZE_INDEX);
	}

	public void setPointId(String pointId) {
		setColumnValue(POINT_ID_INDEX, pointId);
	}
	public String getPointId() {
		return (String) getGenericColumnValue(POINT_ID_INDEX);
	}

	/**
	 * Each override below returns the shared static array itself, not a copy, so all DriveRow
	 * instances share one set of column metadata.
	 */
	@Override 
	public Class<?>[] getClasses() { return COLUMN_CLASSES; }
	
	@Override 
	public JDBCType[] getColumnTypes() { return COLUMN_TYPES; }
	
	@Override 
	public String[] getColumnNames() { return COLUMN_NAMES; }
	
	@Override 
	public String getTableName() { return TABLE_NAME; }

	@Override 
	public int[] getPrimaryIndexes() { return PRIMARY_INDEXES; }
	
	@Override 
	public int[] getNullableIndexes() { return NULLABLE_INDEXES; }
	
	@Override 
	public int[] getNotNullIndexes() { return NOT_NULL_INDEXES; }
	
	@Override 
	public IndexDefinition[] getCommonIndexes() { return COMMON_INDEXES; }

	/**
	 * Returns a new empty row through me(); no values are copied from this instance.
	 */
	@Override
	public DriveRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		// Returns the fixed suffix "DD", which differs from DriveItemRow's "DI".
		return ID_SUFFIX;
	}
	
	public static DriveRow me() {
		return new DriveRow();
	}
}
