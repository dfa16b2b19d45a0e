/*
 * Maps one drive item to a 16-column database row whose values sit in an Object array handed to
 * the base class at construction. The index constants fix each column's slot, and the parallel
 * static arrays (names, Java classes, JDBC types, common index definitions) must keep exactly that
 * order, because the base-class overrides return each array whole. Typed getters and setters read
 * and write a single slot by its index, and the getters cast the stored Object back to the
 * column's type. Only the parent id column is declared nullable; every other column is listed as
 * not null.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Objects;

import static java.sql.JDBCType.*;

public class DriveItemRow extends AbstractRow {
	private static final long serialVersionUID = 876410801316038551L;
	/**
	 * These slot positions are shared by every parallel array below. TOTAL_COLUMN_COUNT is one
	 * past the last index (MODIFIED_BY_INDEX, 15) and sizes the value array, so a new column needs
	 * a new index, a raised count and an entry at the same position in each array.
	 */
	public static final int	ID_INDEX				= 0,
							NAME_INDEX				= 1,
							EXTERNAL_ID_INDEX		= 2,
							CREATED_INDEX			= 3,
							MODIFIED_INDEX			= 4,
							HASH_INDEX				= 5,
							CHECKSUM_INDEX			= 6,
							SIZE_INDEX				= 7,
							STATUS_INDEX			= 8,
							DRIVE_ID_INDEX			= 9,
							PARENT_ID_INDEX			= 10,
							POINT_ID_INDEX			= 11,
							CONTAINER_INDEX			= 12,
							E_TAG_INDEX				= 13,
							CHUNK_COUNT_INDEX		= 14,
							MODIFIED_BY_INDEX		= 15,
							TOTAL_COLUMN_COUNT		= 16;
	/**
	 * Lists all 16 indexes in order, so position i holds index i.
	 */
	public static final int[] COLUMN_INDEXES = new int[] { ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX,
														   HASH_INDEX, CHECKSUM_INDEX, SIZE_INDEX, STATUS_INDEX,
														   DRIVE_ID_INDEX, PARENT_ID_INDEX, POINT_ID_INDEX, CONTAINER_INDEX,
														   E_TAG_INDEX, CHUNK_COUNT_INDEX, MODIFIED_BY_INDEX
														 };


	public static final String	ID_SUFFIX								= "DI",
								TABLE_NAME								= "Office365DriveItems",
								ID_COLUMN_NAME							= "DriveItemId",
								NAME_COLUMN_NAME						= "Name",
								EXTERNAL_ID_COLUMN_NAME					= "ExternalDriveItemId",
								CREATED_COLUMN_NAME						= "Created",
								MODIFIED_COLUMN_NAME					= "Modified",
								HASH_COLUMN_NAME						= "Hash",
								CHECKSUM_COLUMN_NAME					= "Checksum",
								SIZE_COLUMN_NAME						= "Size",
								STATUS_COLUMN_NAME						= "Status",
								DRIVE_ID_COLUMN_NAME					= "DriveId",
								PARENT_ID_COLUMN_NAME					= "ParentDriveItemId",
								POINT_ID_COLUMN_NAME					= "PointId",
								CONTAINER_COLUMN_NAME					= "Container",
								E_TAG_COLUMN_NAME						= "ETag",
								CHUNK_COUNT_COLUMN_NAME					= "ChunkCount",
								MODIFIED_BY_COLUMN_NAME					= "ModifiedBy";
	/**
	 * Entry i is the database column name for slot i; for example, COLUMN_NAMES[PARENT_ID_INDEX]
	 * is "ParentDriveItemId".
	 */
	public static final String[] COLUMN_NAMES							= new String[] { ID_COLUMN_NAME, NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME,
																		   HASH_COLUMN_NAME, CHECKSUM_COLUMN_NAME, SIZE_COLUMN_NAME, STATUS_COLUMN_NAME,
																		   DRIVE_ID_COLUMN_NAME, PARENT_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CONTAINER_COLUMN_NAME,
																		   E_TAG_COLUMN_NAME, CHUNK_COUNT_COLUMN_NAME, MODIFIED_BY_COLUMN_NAME
																		 };

	/**
	 * Gives the Java type expected in each slot, by position. The getters cast to these types, so
	 * if a slot holds an object of another type, reading it throws a ClassCastException.
	 */
	public static final Class<?>[] COLUMN_CLASSES						= new Class<?>[] { String.class, String.class, String.class, Timestamp.class, Timestamp.class,
																						   String.class, String.class,  Long.class, Status.class, String.class,
																						   String.class, String.class, boolean.class, String.class, Integer.class,
																						   String.class
																						 };
	/**
	 * Gives the SQL type for each slot in the same order: the Long size maps to BIGINT, the Status
	 * to CHAR, the container flag to BOOLEAN and the chunk count to INTEGER.
	 */
	public static final JDBCType[] COLUMN_TYPES							= new JDBCType[] { VARCHAR, VARCHAR, VARCHAR, TIMESTAMP, TIMESTAMP, VARCHAR, VARCHAR, BIGINT, CHAR,
																													   VARCHAR, VARCHAR, VARCHAR, BOOLEAN, VARCHAR, INTEGER, VARCHAR
																						 };
	public static final int[] PRIMARY_INDEXES							= new int[] { ID_INDEX };
	/**
	 * PARENT_ID_INDEX is the only nullable column; together with NOT_NULL_INDEXES, the two arrays
	 * cover all 16 slots exactly once.
	 */
	public static final int[] NULLABLE_INDEXES							= new int[] { PARENT_ID_INDEX };
	public static final int[] NOT_NULL_INDEXES							= new int[] { ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX,
																													 HASH_INDEX, CHECKSUM_INDEX, SIZE_INDEX, STATUS_INDEX,
																													 DRIVE_ID_INDEX, POINT_ID_INDEX, CONTAINER_INDEX, E_TAG_INDEX, CHUNK_COUNT_INDEX, MODIFIED_BY_INDEX
																									   };

	/**
	 * Holds one entry per slot: the id, external id, checksum, status and point id slots carry a
	 * predefined index definition, and null marks a slot without one.
	 */
	public static final IndexDefinition[] COMMON_INDEXES				= new IndexDefinition[] { IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, null, null,
																									   null, IndexDefinition.CHECKSUM, null, IndexDefinition.STATUS, null,
																									   null, IndexDefinition.POINT_ID, null, null, null, null
																						 };

	/**
	 * The array passed to the base class starts with TOTAL_COLUMN_COUNT null slots, one per
	 * column.
	 */
	public DriveItemRow() {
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
	
	public void setHash(String hash) {
		setColumnValue(HASH_INDEX, hash);
	}
	public String getHash() {
		return (String) getGenericColumnValue(HASH_INDEX);
	}
	
	public void setChecksum(String checksum) {
		setColumnValue(CHECKSUM_INDEX, checksum);
	}
	public String getChecksum() {
		return (String) getGenericColumnValue(CHECKSUM_INDEX);
	}
	
	public void setSize(Long size) {
		setColumnValue(SIZE_INDEX, size);
	}
	public Long getSize() {
		return (Long) getGenericColumnValue(SIZE_INDEX);
	}
	
	public void setStatus(Status status) {
		setColumnValue(STATUS_INDEX, status);
	}
	public Status getStatus() {
		return (Status) getGenericColumnValue(STATUS_INDEX);
	}
	
	public void setDriveId(String driveId) {
		setColumnValue(DRIVE_ID_INDEX, driveId);
	}
	public String getDriveId() {
		return (String) getGenericColumnValue(DRIVE_ID_INDEX);
	}
	
	/**
	 * Accepts null, since this is the one column listed in NULLABLE_INDEXES.
	 */
	public void setParentId(String parentId) {
		setColumnValue(PARENT_ID_INDEX, parentId);
	}
	public String getParentId() {
		return (String) getGenericColumnValue(PARENT_ID_INDEX);
	}
	
	public void setPointId(String pointId) {
		setColumnValue(POINT_ID_INDEX, pointId);
	}
	public String getPointId() {
		return (String) getGenericColumnValue(POINT_ID_INDEX);
	}
	
	public void setContainer(Boolean container) {
		setColumnValue(CONTAINER_INDEX, container);
	}
	/**
	 * Treats an unset slot as false: a null value returns false instead of throwing a
	 * NullPointerException on unboxing, while Boolean.TRUE returns true.
	 */
	public boolean isContainer() {
		Object obj = getGenericColumnValue(CONTAINER_INDEX);
		return Objects.nonNull(obj) && (Boolean) obj;
	}
	
	public void setETag(String eTag) {
		setColumnValue(E_TAG_INDEX, eTag);
	}
	public String getETag() {
		return (String) getGenericColumnValue(E_TAG_INDEX);
	}
	
	public void setChunkCount(Integer chunkCount) {
		setColumnValue(CHUNK_COUNT_INDEX, chunkCount);
	}
	public Integer getChunkCount() {
		return (Integer) getGenericColumnValue(CHUNK_COUNT_INDEX);
	}
	
	public void setModifiedBy(String modifiedBy) {
		setColumnValue(MODIFIED_BY_INDEX, modifiedBy);
	}
	public String getModifiedBy() {
		return (String) getGenericColumnValue(MODIFIED_BY_INDEX);
	}

	/**
	 * Each override below hands the base class the shared static array itself, not a copy, so one
	 * set of column metadata serves every instance.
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
	 * Returns a fresh empty row through me(), with no values copied from this one.
	 */
	@Override
	public DriveItemRow newInstance() {
		return me();
	}

	/**
	 * Returns the fixed suffix "DI", which differs from DriveRow's "DD".
	 */
	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}
	
	public static DriveItemRow me() {
		return new DriveItemRow();
	}
}
