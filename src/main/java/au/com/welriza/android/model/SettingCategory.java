/*
 * Places a setting name in a named, ordered category, with a translation key for the category
 * title and separate sequence numbers for category order and for setting order. Rows that share a
 * categoryName form one category. countSettingsInCategory reads those rows and counts only the
 * ones whose setting name resolves through SystemSetting's cached lookup, so rows that name no
 * setting, or a setting absent from that table, are left out of the count.
 */
package au.com.welriza.android.model;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.util.SSUtil;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable
public class SettingCategory extends DomainDBEntity
{
	@DatabaseField(canBeNull = false, width = 200)
	private String categoryName;
	
	@DatabaseField(canBeNull = false, width = 200)
	private String categoryNameTranslationKey;

	@DatabaseField(canBeNull = false, width = 50)
	private String settingName;
	
	@DatabaseField(canBeNull = false)
	private Integer categorySequence;
	
	@DatabaseField(canBeNull = false)
	private Integer settingSequence;
	
	public SettingCategory()
	{
		// ORM class
	}
	
	/**
	 * Builds an instance with a known primary key through the inherited setId.
	 */
	public SettingCategory(String id)
	{
		super();
		setId(id);
	}
	
	public String getCategoryName()
	{
		return categoryName;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	public String getCategoryNameTranslationKey()
	{
		return categoryNameTranslationKey;
	}

	public void setCategoryNameTranslationKey(String categoryNameTranslationKey)
	{
		this.categoryNameTranslationKey = categoryNameTranslationKey;
	}

	public String getSettingName()
	{
		return settingName;
	}

	public void setSettingName(String settingName)
	{
		this.settingName = settingName;
	}

	public Integer getCategorySequence()
	{
		return categorySequence;
	}

	public void setCategorySequence(Integer categorySequence)
	{
		this.categorySequence = categorySequence;
	}

	public Integer getSettingSequence()
	{
		return settingSequence;
	}

	public void setSettingSequence(Integer settingSequence)
	{
		this.settingSequence = settingSequence;
	}

	/**
	 * Column names used in query builders; each string must equal its field name, which ORMLite
	 * uses as the column name by default.
	 */
	public enum COLUMNS
	{
		ID("id"),
		VERSION("version"),
		LAST_MODIFIED_LOCALLY("lastModifiedLocally"),
		LAST_MODIFIED_BY("lastModifiedBy"),
		CATEGORY_NAME("categoryName"),
		CATEGORY_NAME_TRANSLATION_KEY("categoryNameTranslationKey"),
		SETTING_NAME("settingName"),
		CATEGORY_SEQUENCE("categorySequence"),
		SETTING_SEQUENCE("settingSequence");
		
		public final String name;
		
		COLUMNS(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * Returns the category name only, which may be null on an instance not yet filled.
	 */
	public String toString()
	{
		return getCategoryName();
	}
	
	public static int countSettingsInCategory(Context c, String categoryName)
	{
		try
		{
			Dao<SettingCategory, String> settingCategoryDao = DatabaseHelper.getHelper(c).getSettingCategoryDao();
			QueryBuilder<SettingCategory, String> qb = settingCategoryDao.queryBuilder();
			// The condition matches only rows whose categoryName equals the argument.
			Where<SettingCategory, String> where = qb.where();
			where.eq(SettingCategory.COLUMNS.CATEGORY_NAME.name, categoryName);
			
			PreparedQuery<SettingCategory> pq = qb.prepare();
			List<SettingCategory> settingCategories = settingCategoryDao.query(pq);
			
			int count = 0;

			if (settingCategories != null)
			{
				for (SettingCategory c2 : settingCategories)
				{
					if (!SSUtil.empty(c2.getSettingName()))
					{
						// The first lookup may load the whole setting table into SystemSetting's
						// static map. For example, a category with three rows, one with an empty
						// settingName and one naming an unknown setting, gives a count of one.
						SystemSetting ss = SystemSetting.getSystemSettingForName(c, c2.getSettingName());
						
						if (ss != null)
						{
							count++;
						}
					}
				}
			}
			
			return count;
		}
		catch (Exception ex)
		{
			Log.e("WelriZa", "Error when counting settings in category", ex);
		}
		
		// Reached only after an exception, so a failed query and an empty category both return 0.
		return 0;
	}
}
