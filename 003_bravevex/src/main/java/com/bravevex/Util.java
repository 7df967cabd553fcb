/*
 * Static helpers shared by the web layer, services and importers for requirements, test cases,
 * projects and custom fields. Most helpers turn entities into plain maps for views, coerce loosely
 * typed map or request values, and build Hibernate criteria for entity links, paging and sorting.
 * Others check requirement permissions, parse uploaded CSV files, format custom field values, and
 * save history or imported field rows through a HibernateTemplate. Data comes in from managers and
 * DAOs passed as arguments, passes through the map builders here, and lands in result maps handed
 * back to callers. All methods except sendEmail are static and keep no state; sendEmail needs the
 * injected mailSender, so it works only on a Spring-managed instance.
 */
package com.bravevex;

import au.com.bytecode.opencsv.CSVReader;

import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityFieldDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementFieldDao;
import com.bravevex.dao.TestCaseFieldDao;
import com.bravevex.dao.TestStepFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.MailSender;
import com.bravevex.rmsis.PD;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.OperationType;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.context.AppContext;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.importer.GenericImporter;
import com.bravevex.rmsis.importer.GenericImporterField;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.TableColumnDisplay;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.BaseEntityImpl;
import com.bravevex.rmsis.model.base.CustomFieldEntityImpl;
import com.bravevex.rmsis.model.base.ExternalEntityImpl;
import com.bravevex.rmsis.util.HtmlToText;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.util.RequestUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Node;

/**
 * Holds static helpers plus one Spring-wired instance method; the static methods ignore the
 * instance field and take every collaborator as a parameter.
 */
public class Util {

	/**
	 * Shared logger for the static helpers, used by updateLastUrl and testMailConnection; callers
	 * of handleException and publishEvent supply their own Log instead.
	 */
	protected static final Log log = LogFactory.getLog(Util.class);
	
	/**
	 * Injected by Spring autowiring, so it is set only on container-managed instances; only
	 * sendEmail reads it, and static methods cannot reach it.
	 */
	@Autowired
	MailSender mailSender;

	/**
	 * Returns the MD5 digest as lowercase hex, padded to 32 characters, or null on any exception,
	 * including the NullPointerException a null input raises.
	 */
	public static String md5(String str) {

		try {

			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(str.getBytes(), 0, str.length());
			// Signum 1 makes BigInteger treat the digest as positive, so the hex text has no minus
			// sign even when the first digest byte has its high bit set.
			String hash = new BigInteger(1,m.digest()).toString(16);

			// BigInteger.toString drops leading zeros; a digest whose first byte is 0x0a gives 31
			// hex digits, and this loop restores the leading 0 to reach 32.
			while (hash.length() < 32) {
				hash = "0"+hash;
			}

			return hash;

		}
		catch(Exception e) {

			// Swallowing the exception means callers get null instead of an error, and they must
			// check for it before using the hash.
			return null;

		}

	}

    /**
     * Parses a trimmed yyyy-MM-dd string into a Date at local midnight; a new SimpleDateFormat per
     * call avoids sharing one, since that class is not thread-safe.
     */
    public static Date strToDate(String strDate) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // The formatter stays lenient by default, so an out-of-range day rolls into the next month
        // rather than throwing; a null strDate throws NullPointerException on trim.
        return formatter.parse(strDate.trim());
    }

    /**
     * Writes two Boolean flags, manage_project_users and manage_requirements, into the caller's
     * permissionMap. Root or admin users get both set to true without any lookup; everyone else is
     * checked through userManager.
     */
    public static void setProjectPermissions(HttpServletRequest request, Long userId, Long projectId, Map permissionMap, UserManager userManager) {

        // Holding any one of these four operations on the project is enough for
        // manage_requirements, because the list goes to hasAnyOperationOnProject.
        List<String> manage_requirement_operations = new ArrayList<String>();
        manage_requirement_operations.add("VIEW_OTHERS_PLANNED_REQUIREMENT");
        manage_requirement_operations.add("VIEW_SELF_UNPLANNED_REQUIREMENT");
        manage_requirement_operations.add("VIEW_OTHERS_UNPLANNED_REQUIREMENT");
        manage_requirement_operations.add("VIEW_EFFORT_TIMELINE_REPORT");


        // The isAdmin and isRoot attributes may be absent from the request, so both are
        // null-checked before unboxing to avoid a NullPointerException.
        Boolean isAdmin = (Boolean) request.getAttribute("isAdmin");
        Boolean isRoot = (Boolean) request.getAttribute("isRoot");

        // Since && binds tighter than ||, this reads as (root is set and true) or (admin is set
        // and true).
        if(isRoot!=null && isRoot || isAdmin!=null && isAdmin) {
            //if user is root or admin, assign all the permissions
            permissionMap.put("manage_project_users", true);
            permissionMap.put("manage_requirements", true);
        } else {
            // Only the single MANAGE_PROJECT_USERS operation controls this flag, unlike
            // manage_requirements, which accepts any of several operations.
            permissionMap.put("manage_project_users", userManager.hasOperationOnProject(userId, projectId,
                    "MANAGE_PROJECT_USERS"));
            permissionMap.put("manage_requirements", userManager.hasAnyOperationOnProject(userId, projectId,
                    manage_requirement_operations));
        }

    }

    /**
     * Builds a flat map of project fields for a view, then lets setProjectPermissions add the two
     * permission flags into the same map, so the result also carries manage_project_users and
     * manage_requirements keys.
     */
    public static Map<String, Object> getProjectHashMap(
            HttpServletRequest request, Project project, Long userId, UserManager userManager, ProjectManager projectManager) {

        Map<String, Object> projectMap = new HashMap<String, Object>();
        projectMap.put("id", project.getId());
        projectMap.put("name", project.getName());
        projectMap.put("description", project.getDescription());
        // The manager username comes from a separate projectManager lookup by project id, not from
        // the Project entity itself.
        projectMap.put("manager", projectManager.getManagerUsername(project.getId()));
        projectMap.put("isEnabled", project.getIsEnabled());
        projectMap.put("hasSubProjects", project.getHasSubProjects());
        projectMap.put("parentId", project.getParentId());
        projectMap.put("key", project.getProjectKey());

        // This runs last so the permission flags sit next to the plain project fields in one map
        // the caller can serialize.
        setProjectPermissions(request, userId, project.getId(), projectMap, userManager);

        return projectMap;
    }

	/**
	 * Builds the HTML body of the account-creation mail. The email address is HTML-escaped for
	 * both the mailto target and the link text, while password and loginLink are inserted exactly
	 * as given.
	 */
	public static String userAccountCreationEmail(String email,String password,String loginLink) {

		return "Congratulations on creating your new Examplesoft RMsis account,<br/><br/>"+
		    "<a href=\"mailto:"+StringEscapeUtils.escapeHtml(email)+"\">"+StringEscapeUtils.escapeHtml(email)+"</a>"+"<br/><br/>"+
		    "Your password is : "+password+"<br/><br/>"+
		    "To view your account, Please visit the link below <br/><br/>"+
		    "<a href=\"" + loginLink + "\">" + loginLink + "</a>" +"<br/><br/>"+
		    "If clicking the link above does not work, copy and paste the URL in "+
		    "a new browser window instead.<br/><br/>"+
		    "Thank you for using Examplesoft RMsis.<br/><br/>"+
		    "For questions or concerns regarding your account, please feel free to mail us at"+
		    " <a href=\"mailto:support@vendor.example\">support@vendor.example</a>"+
		    "<br/><br/><br/><br/>"+
		    "This is a post-only mailing.  Replies to this message are not monitored "+
		    "or answered.";

	}

    /**
     * Builds the HTML body sent after an administrator resets a password; the new password and the
     * login link are inserted as given, with the same footer as the account mail.
     */
    public static String passwordResetEmail(String password,String loginLink) {

		return "Your password has been reset by administrator of your organization,<br/><br/>"+
		    "Your new password is : "+password+"<br/><br/>"+
		    "To view your account, Please visit the link below <br/><br/>"+
		    "<a href=\"" + loginLink + "\">" + loginLink + "</a>" +"<br/><br/>"+
		    "If clicking the link above does not work, copy and paste the URL in "+
		    "a new browser window instead.<br/><br/>"+
		    "Thank you for using Examplesoft RMsis.<br/><br/>"+
		    "For questions or concerns regarding your account, please feel free to mail us at"+
		    " <a href=\"mailto:support@vendor.example\">support@vendor.example</a>"+
		    "<br/><br/><br/><br/>"+
		    "This is a post-only mailing.  Replies to this message are not monitored "+
		    "or answered.";

	}

	/**
	 * Builds the HTML body of the forgot-password mail; the address is HTML-escaped and the
	 * activation link is used both as href and as visible text.
	 */
	public static String forgotPasswordEmail(String emailId, String activationLink) {

		return "To initiate the process for resetting the password for your<br/><br/>"+
		    "<a href=\"mailto:"+StringEscapeUtils.escapeHtml(emailId)+"\">"+StringEscapeUtils.escapeHtml(emailId)+"</a>"+ " Examplesoft RMsis account, Visit the link below"+"<br/><br/>"+
		    "<a href=\"" + activationLink + "\">" + activationLink + "</a>" +"<br/><br/>"+
		    "If clicking the link above does not work, copy and paste the URL in "+
		    "a new browser window instead.<br/><br/>"+
		    "Thank you for using Examplesoft RMsis.<br/><br/>"+
		    "For questions or concerns regarding your account, please feel free to mail us at"+
		    " <a href=\"mailto:support@vendor.example\">support@vendor.example</a>"+
		    "<br/><br/><br/><br/>"+
		    "This is a post-only mailing.  Replies to this message are not monitored "+
		    "or answered.";
	}

    /**
     * Builds the HTML body of a feedback mail; the sender address and the feedback text are both
     * HTML-escaped, and the version line comes from ApplicationProperties.
     */
    public static String userFeedbackEmail(String email, String feedback) {

		return "Feedback<br/><br/>"+
            "From : "+StringEscapeUtils.escapeHtml(email)+"</a><br/><br/>"+
            "RMsis Version : "+ApplicationProperties.getRMsisAppName()+"<br/><br/>"+
            "Message : "+StringEscapeUtils.escapeHtml(feedback)+"<br/><br/><br/><br/>"+
            "This is a post-only mailing.  Replies to this message are not monitored "+
            "or answered.";

	}

    /**
     * Draws a 64-bit value from SecureRandom, takes its absolute value and writes it in base 36
     * with digits 0-9 and a-z; for example 35 becomes "z" and 36 becomes "10".
     */
    public static String getRandomString(){
        Random r = new SecureRandom();
        return Long.toString(Math.abs(r.nextLong()), 36);
    }

	/**
	 * The random base-36 string is MD5-hashed, so the password is 32 lowercase hex characters.
	 */
	public static String getRandomPassword() {
		String random = getRandomString();
		return md5(random);
	}
	
	/**
	 * Create a list of domain object's hash
	 * @param objs list of domain objects
	 * @return list of maps
	 */
	public static List<Map> getDomainHashMap(Collection<? extends EntityMap> objs) {
		// A null collection yields an empty list rather than null, and null elements are skipped,
		// so the result can be shorter than the input.
		List<Map> list = new ArrayList<Map>();
		if (objs != null) {
			Map map;
			
			for (EntityMap tam : objs) {
				if (tam != null) {
					map = tam.toMap();
					list.add(map);
				}
			}
			
			return list;
		}
		
		return list;
	}

    /**
     * Like getDomainHashMap, but each map also gets a copy of its oldKey value under newKey, and
     * the caller's hash is filled from that value's string to the entity id. For example, with
     * oldKey "name" and newKey "text", {id:5, name:"A"} gains text:"A" and hash gets "A"→5. The
     * hash must be non-null whenever the collection holds a non-null entity.
     */
    public static List<Map> getReMappedDomainHashMap(Collection<? extends EntityMap> objs, String oldKey, String newKey, Map<String,Long> hash) {
		List<Map> list = new ArrayList<Map>();
		if (objs != null) {
			Map map;
			
			for (EntityMap tam : objs) {
				if (tam != null) {
					map = tam.toMap();
					map.put(newKey, map.get(oldKey));
					list.add(map);

                    // When two entities share the same oldKey value, the later one overwrites the
                    // earlier entry in hash, so the hash keeps only the last id seen.
                    hash.put(getString(map.get(oldKey)), getLong(map.get("id")));
				}
			}
			
			return list;
		}
		
		return list;
	}

	/**
	 * Returns the maps from idDomainHashMap in the order of ids, usually built by
	 * getIdDomainHashMap. Ids without an entry are skipped, and a repeated id adds the same map
	 * instance twice.
	 */
	public static List<Map> getDomainHashMap(List<Long> ids, Map<Long, Map> idDomainHashMap) {
		List<Map> result = new ArrayList<Map>();
		if (ids != null && idDomainHashMap != null) {
			for (Long id: ids) {
				if (idDomainHashMap.get(id) != null) {
					result.add(idDomainHashMap.get(id));
				}
			}
			
			return result;
		}
		
		return result;
	}
	
	/**
	 * Keys each entity's map by its "id" value read through getLong. A duplicate id keeps the
	 * later map, and a missing or empty id becomes a null key, which HashMap allows.
	 */
	public static Map<Long, Map> getIdDomainHashMap(Collection<? extends EntityMap> objs) {
		Map<Long, Map> map = new HashMap<Long, Map>();
		if (objs != null) {
			Map objMap;
			for (EntityMap tam : objs) {
				if (tam != null) {
					objMap = tam.toMap();
					Long id = getLong(objMap.get("id"));
					map.put(id, objMap);
				}
			}
			
			return map;
		}
		
		return map;
	}
	
	/**
	 * Unlike the map builders, null elements are not skipped here: getId is called on each element
	 * directly, so every element must be non-null.
	 */
	public static List<Long> getDomainIdList(Collection<? extends BaseEntityImpl> objs) {
		List<Long> list = new ArrayList<Long>();
		if (objs != null) {
			for (BaseEntityImpl be : objs) {
				list.add(be.getId());
			}
			return list;
		}
		
		return list;
	}
	
	/**
	 * Turns ProjectUser objects into maps with a nested "user" map, an isManager flag and a
	 * "roles" list. The role named "Manager" is taken out of roles and shown as isManager instead.
	 * For example, roles [Manager, Developer] give isManager true and roles [Developer]. Each
	 * element is cast to ProjectUser, so other types throw ClassCastException.
	 */
	public static List getProjectUserWithRoles(List projectUsers) {
		List<Map> list = new ArrayList<Map>();
		Map projectUser;
		
		for (Object o : projectUsers) {
			ProjectUser projectUserObj = (ProjectUser) o;
			projectUser = projectUserObj.toMap();
			
			if (projectUserObj.getUser() != null) {
				projectUser.put("user", projectUserObj.getUser().toMap());
			} else {
				// Entries without a user are left out of the result entirely, so the output can be
				// shorter than projectUsers.
				continue;
			}
			
			// The flag defaults to false before the role loop, so the key is present even when the
			// user has no roles.
			projectUser.put("isManager", false);
			
			// getRoles must return a non-null list; the loop below does not check for null.
			List<Role> roles = projectUserObj.getRoles();
			List<Role> newRoles = new ArrayList<Role>();
			
			for (Role role : roles) {
				// The match is exact and case-sensitive on the role name, so a role named
				// "manager" stays in the roles list.
				if (!role.getName().equals("Manager")) {
					newRoles.add(role);
				} else {
					projectUser.put("isManager", true);
				}
			}
			
			projectUser.put("roles", getDomainHashMap(newRoles));
			list.add(projectUser);
			
		}
		
		return list;
	}
	
	/**
	 * Returns toString unchanged or null for null input; no trimming happens, so it behaves
	 * exactly like getString.
	 */
	public static String getTrimmedString(Object obj) {
		if (obj != null) {
			return obj.toString();
		}
		
		return null;
	}
	
	/**
	 * Null-tolerant toString: null stays null instead of throwing.
	 */
	public static String getString(Object obj) {
		if (obj != null) {
			return obj.toString();
		}
		
		return null;
	}
	
	/**
	 * Falls back to defaultStr only for a null input; an empty string is returned as it is.
	 */
	public static String getString(Object obj, String defaultStr) {
		String str = getString(obj);
		
		if (str == null) {
			return defaultStr;
		}
		
		return str;
	}
	
	/**
	 * Null or an empty string gives null; otherwise Long.parseLong reads toString, so "12" and an
	 * Integer 12 both give 12. Inputs such as " 12" or "1.5" throw NumberFormatException, which
	 * the many callers here do not catch.
	 */
	public static Long getLong(Object obj) {
		if (obj != null && !obj.toString().isEmpty()) {
			return Long.parseLong(obj.toString());			
		}
		
		return null;
	}
	
	/**
	 * Unlike getLong, an empty string is not special-cased: Integer.valueOf("") throws
	 * NumberFormatException, and only null maps to null.
	 */
	public static Integer getInteger(Object obj) {
		if (obj != null) {
			return Integer.valueOf(obj.toString());			
		}
		
		return null;
	}

	/**
	 * True only when toString equals "true" ignoring case; null, "yes" and "1" all give false.
	 */
	public static boolean getBoolean(Object obj) {
		if (obj != null && Boolean.parseBoolean(obj.toString())) {
			return true;
		}
		
		return false;
	}
    
    /**
     * The default is returned only for null input or when toString throws; any non-null value
     * other than "true" gives false, so "yes" yields false even with a true default.
     */
    public static boolean getBoolean(Object obj, boolean defaultValue) {
		try {
			if (obj != null) {
				return Boolean.parseBoolean(obj.toString());
			}
		} catch (Exception e) {
			return defaultValue;
		}
		
		return defaultValue;
	}

    /**
     * Keeps three states: null for null input, otherwise the parsed boolean, so callers can tell
     * "not given" from false.
     */
    public static Boolean getBooleanIfNotNull(Object obj) {
		try {
			if (obj != null) {
				return Boolean.parseBoolean(obj.toString());
			}
		} catch (Exception e) {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Returns the same list instance, not a copy, so changes made by the caller show up in the
	 * source map; non-list values give null.
	 */
	public static List getList(Object obj) {
		if (obj != null && obj instanceof List) {
			return (List) obj;			
		}
		
		return null;
	}
	
	/**
	 * Only values that are already Date instances pass; date strings give null and are not parsed
	 * here.
	 */
	public static Date getDate(Object obj) {
		if (obj != null && obj instanceof Date) {
			return (Date) obj;			
		}
		
		return null;
	}
	
	/**
	 * Any unparseable value and null both give 0.0; for example "2.5" gives 2.5 and "abc" gives
	 * 0.0.
	 */
	public static double getDouble(Object obj) {
		if (obj != null) {
			
			try {
				return Double.parseDouble(obj.toString());
			} catch (Exception e) {
				return 0.00;
			}
		}
		
		return 0.00;
	}
	
	/**
	 * Same as getDouble(Object), but null and unparseable input return defaultValue, which may
	 * itself be null.
	 */
	public static Double getDouble(Object obj, Double defaultValue) {
		if (obj != null) {
			
			try {
				return Double.parseDouble(obj.toString());
			} catch (Exception e) {
				return defaultValue;
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Converts each element through getLong and drops nulls and empty strings, so ["3", "", null,
	 * 4] gives [3, 4]. A non-numeric element throws NumberFormatException out of this method, and
	 * a non-list input gives null rather than an empty list.
	 */
	public static List<Long> getListOfLongs(Object obj) {
		if (obj != null && obj instanceof List) {
			List tempList = (List) obj;
			List<Long> newList = new ArrayList<Long>();
			Long value;
			
			for (Object aTempList : tempList) {
				value = getLong(aTempList);
				if (value != null) {
					newList.add(value);
				}
			}
			
			return newList;
		}
		
		return null;
	}

	/**
	 * Null elements stay in the result as null, unlike getListOfLongs, so the output has the same
	 * size as the input.
	 */
	public static List<String> getListOfStrings(Object obj) {
		if (obj != null && obj instanceof List) {
			List tempList = (List) obj;
			List<String> newList = new ArrayList<String>();
			
			for (Object aTempList : tempList) {
				newList.add(getString(aTempList));
			}
			
			return newList;
		}
		
		return null;
	}
	
    /**
     * Null elements are dropped, but an empty string throws because getInteger does not treat ""
     * as null.
     */
    public static List<Integer> getListOfIntegers(Object obj) {
		if (obj != null && obj instanceof List) {
			List tempList = (List) obj;
			List<Integer> newList = new ArrayList<Integer>();
			Integer value;
			
			for (Object aTempList : tempList) {
				value = getInteger(aTempList);
				if (value != null) {
					newList.add(value);
				}
			}
			
			return newList;
		}
		
		return null;
	}
	
	/**
	 * Returns the same map instance, not a copy; non-map values give null.
	 */
	public static Map getMap(Object obj) {
		if (obj != null && obj instanceof Map) {
			return (Map) obj;			
		}
		
		return null;
	}
	
	/**
	 * True when Long.parseLong accepts the value; null, blanks, decimals and values beyond the
	 * long range give false.
	 */
	public static boolean isLong(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns an int in [min, max] inclusive. Math.random is below 1, so with min 1 and max 6,
	 * 0.999 × 6 = 5.99 truncates to 5, plus 1 gives 6.
	 */
	public static int getRandomNumber(int min, int max ) {
	    return (int)(Math.random() * (max - min + 1)) + min;
	}	

	/**
	 * Function To Update RMsis Url For User Accessing
	 * 
	 * @param usrPrefMngr : UserPreferenceManager Object
	 * @param userId : User id For Which URL is need to Save
	 * @param request : HttpServletRequest for Extracting URL
	 */
	public static void updateLastUrl(UserPreferenceManager usrPrefMngr, Long userId, HttpServletRequest request) {
		// The saved URL is relative to the context path and keeps at most two query parameters.
		// For context "/app", URI "/app/requirements.html" and query "projectId=4&x=1", the result
		// is "/requirements.html?projectId=4". Any failure is logged and swallowed, so recording
		// the URL does not break the request.
		try {
			String contextPath = request.getContextPath();									
			String url = request.getRequestURI().substring(contextPath.length());
			// Only projectId and type are kept from the query; when just type is present the
			// result starts "?&type=", because the ampersand is added unconditionally.
			if(request.getQueryString() != null){
				url = url+"?";
				if(request.getParameter("projectId") != null) {
					url = url+"projectId="+request.getParameter("projectId");
				}
				if(request.getParameter("type") != null) {
					url = url+"&type="+request.getParameter("type");
				}
			}
			// Only servlet paths ending in .html are recorded, so other request paths reaching
			// here leave LAST_URL untouched.
			if(request.getServletPath() != null && request.getServletPath().endsWith(".html")){
				// URLs longer than 255 characters are logged and not stored; updateIfNotExists
				// receives only those that pass this check.
				if(url.length() <= 255){
					usrPrefMngr.updateIfNotExists(userId, "LAST_URL", url);
				}else{
					log.error("Last url not saved for user: "+userId+" with value: "+url);
				}
			}		
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
	}	
	
    /**
     * Returns the user's root projects, each followed directly by its enabled, not-removed
     * subprojects. A null filter is replaced by a new map with parentsOnly set to true; a
     * caller-supplied filter is passed on unchanged, so it should limit results to roots itself.
     */
    public static List<Project> getProjectList(Long orgId, Long userId, Map filter, Boolean isEnabled, ProjectManager projectManager) throws RMsisException {
        
        List<Project> projects = null;
        if(filter == null) {
            filter = new HashMap();
            filter.put("parentsOnly", true);
        }

        // isEnabled is handed to the manager and applies only to the roots; subprojects are
        // filtered separately in the loop below.
        List<Project> roots = projectManager.getProjectsByUserIdAndOrgId(userId, orgId, filter, isEnabled);
        
        //Only enabled and not removed subprojects are added.
        projects = new ArrayList<Project>();
        for(Project root : roots) {
            projects.add(root);
            // Boolean.TRUE.equals treats a null flag as false, so subprojects are loaded only for
            // roots explicitly marked as having them.
            if(Boolean.TRUE.equals(root.getHasSubProjects())) {
                List<Project> subProjects = projectManager.getSubProjects(root.getId());
                for(Project subProject : subProjects) {
                    // A subproject with a null enabled flag is excluded, while one with a null
                    // remove flag is kept, because only an explicit TRUE counts as removed.
                    if(Boolean.TRUE.equals(subProject.getIsEnabled()) && !Boolean.TRUE.equals(subProject.getRemove()))
                    projects.add(subProject);
                }
            }
        }

        return projects;
    }

	
	/**
	 * Replaces any projection on the criteria with a row count and runs it, so the same Criteria
	 * needs its projection reset before being used to list entities. The count comes back as a
	 * Long, and getInteger converts it through its string form.
	 */
	public static Integer getCriteriaCount(Criteria c) {
		
		c.setProjection(Projections.projectionList().add(Projections.rowCount()));
		
		List count = c.list();
		
		if (count != null && !count.isEmpty()) {
			return Util.getInteger(count.get(0));
		}
		
		return null;
	}
	
	/**
	 * Applies paging from the filter map; the filter must be non-null. startIndex 0 is allowed and
	 * negative values throw; maxResults must be at least 1. Non-numeric values throw
	 * NumberFormatException from getInteger, and the same criteria object is returned for
	 * chaining.
	 */
	public static Criteria setPaginatorFilter(Criteria c, Map filter) throws RMsisException {
		
		if ((filter.get("startIndex")) != null) {
			Integer startIndex = Util.getInteger(filter.get("startIndex"));
			if (startIndex != null) {
				if (startIndex < 0) {
					throw new RMsisException(ET.START_INDEX_GREATER_THAN_EQUAL_TO_ZERO, null);
				}
				
				c.setFirstResult(startIndex);
			}
		}
		
		if ((filter.get("maxResults")) != null) {
			Integer maxResults = Util.getInteger(filter.get("maxResults"));
			if (maxResults != null) {
				if (maxResults <= 0) {
					throw new RMsisException(ET.MAX_RESULTS_GREATER_THAN_ZERO, null);
				}
				
				c.setMaxResults(maxResults);
			}
		}
		
		return c;
	}
	
    /**
     * Formats with a new SimpleDateFormat per call; a null date gives null, and an invalid pattern
     * throws IllegalArgumentException.
     */
    public static String getFormattedDate(Date date,String format) {
        if(date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(date);
        }

        return null;
    }

    /**
     * Formats the current moment with the given pattern in the JVM's default time zone.
     */
    public static String getCurrentDate(String format) {
	    Date date = new Date();
	    return getFormattedDate(date, format);
    }

    /**
     * Returns timestamp of passed date string with passed format
     * @param dateString
     * @param format
     * @return
     * @throws ParseException
     */
	public static Long getTimestamp(String dateString, String format) throws ParseException {
		// Blank or null input gives null. Strict parsing (setLenient false) makes a month of 13
		// throw ParseException instead of rolling into the next year, and the result is epoch
		// milliseconds read in the default time zone.
		if (dateString != null && !dateString.trim().equals("")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setLenient(false);
            java.util.Date date = dateFormat.parse(dateString);
            return date.getTime();
        }
		return null;		
	}
	
    /**
     * Create sublist 
     * @param list list whose sublist of elements has to be created
     * @param sublistLength length of the requires sublist
     * @return requested list
     */
    public static List subList(List list, int sublistLength) {
	     // Returns the first sublistLength items. A list shorter than that comes back as the same
	     // instance, while one of equal or greater length is copied into a new list; for example,
	     // size 5 with length 3 gives a new list of 3. A null list gives a new empty list, and
	     // zero or negative lengths give an empty one.
	     if (list != null) {
	     	if (list.size() < sublistLength) {
	     		return list;
	     	}
	     	
	     	List subList = new ArrayList();
	     	
	     	for (int i = 0; i < sublistLength && i < list.size(); i++) {
	     		subList.add(list.get(i));
	     	}
	     	
	     	return subList;
	     	
	     }
	     return new ArrayList();
	}

    /**
     * Adds a rolling file appender to the log4j root logger that appends to the existing file and
     * rolls at 10MB, keeping 5 backups. Each call attaches another appender; errors are printed to
     * stderr, not thrown.
     */
    public static void addFileAppender(String logFilePath) {
        try{
                Logger logger = Logger.getRootLogger();
                RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%p %d{MMM dd HH:mm:ss} %c{1}.%M(%L) | %m%n"),
                                                                       logFilePath, true);
                appender.setMaxFileSize("10MB");
                appender.setMaxBackupIndex(5);
                logger.addAppender(appender);
        }catch (Exception e) {
                e.printStackTrace();
        }
    }
    
	/**
	 * Reads the configured level name from the config store under SimpleConstants.LOG_LEVEL and
	 * applies it through the string overload.
	 */
	public static void setRMsisLoggerLevel(ConfigManager configManager) {
			String level = configManager.getValueByName(SimpleConstants.LOG_LEVEL);
			setRMsisLoggerLevel(level);
	}
	
	/**
	 * Sets the same level on each listed package logger. Unknown level names fall back to ERROR
	 * through Level.toLevel, and a null level leaves the loggers unchanged.
	 */
	public static void setRMsisLoggerLevel(String level) {
		try {
			String[] packages = {"com.bravevex", "com.bravevex.jira.sync", "com.bravevex.jira.controller", 
								"com.bravevex.jira.listener", "com.bravevex.dao.hibernate", 
								"com.bravevex.webapp.controller"};
			Logger logger = null;
			for(String aPackage : packages) {
				logger = Logger.getLogger(aPackage);
				if(logger != null && level != null)
					logger.setLevel(Level.toLevel(level, Level.ERROR));
			}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats a byte count using 1024-based units, rounded up to one decimal. For example, 1536
	 * gives "1.5 KB", and 1100 gives 1100/1024 = 1.074, rounded up to "1.1 KB"; sizes under 1024
	 * stay in bytes, and null gives "".
	 */
	public static String getAttachmentSize(Long size) {
		String aSize = "";
		if(size != null) {
			if(size >= 1024) {
				if(size >= 1048576) {
					aSize = roundDBL((size/1048576.0), 1) + " MB";
				} else {
					aSize = roundDBL((size/1024.0), 1) + " KB";
				}
			} else {
				aSize = size + " bytes";
			}
		}
		
		return aSize;
	}
    
    /**
     * ROUND_UP rounds away from zero at the given scale, so 1.01 at one place becomes 1.1 and
     * -1.01 becomes -1.1, unlike ordinary half-up rounding.
     */
    public static double roundDBL(double targetDBL, int decimalPlace) {
        BigDecimal bd = BigDecimal.valueOf(targetDBL);
        bd = bd.setScale(decimalPlace,BigDecimal.ROUND_UP);
        return bd.doubleValue();
    }
    
	/**
	* Return true if the user can create requirement
	*/
	public static boolean canCreateRequirement(Long projectId, Boolean isPlanned, SecurityHelper security) {
        
        // security must be non-null, since getUserId is called before the null checks; a missing
        // user id, project id or planned flag gives false.
        Long userId = security.getUserId();

		// A null isPlanned is rejected here because the branch below unboxes it.
		if(projectId == null || isPlanned == null || userId == null)
			return false;			
		
		if(isPlanned)
			//If requirement is planned and user has permission to create planned requirement.
            return security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT");
        else
             //If requirement is unplanned and user has permission to create unplanned requirement.
            return security.hasPermission(projectId, "CREATE_UNPLANNED_REQUIREMENT");
	}

    /**
	* Return true if the user can edit requirement
	*/
	public static boolean canEditRequirement(Requirement requirement, Long userId, SecurityHelper security) {

		// Planned requirements accept three routes: edit-others, edit-self when the user owns it,
		// or edit-allocated when the user is the assignee. Unplanned requirements have no assignee
		// route. getIsPlanned must be non-null because it is unboxed, and the owner id must be
		// non-null whenever the edit-self branch is reached.
		if(requirement == null || userId == null || security == null)
			return false;
		
		Long projectId = requirement.getProjectId();
        
		// Each || branch is tried only if the earlier ones fail, so the owner comparison runs only
		// when the broader edit-others permission is missing.
		if(requirement.getIsPlanned()) {
			//If requirement is planned and user has permission to edit planned requirement.
            if(security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT") 

				//Or If requirement is owned by user and user has permission to edit own planned requirement.
			|| (security.hasPermission(projectId, "EDIT_SELF_PLANNED_REQUIREMENT") &&
				requirement.getOwnerId().compareTo(userId) == 0)
				
				//Or If requirement is assigned to user and user has permission to edit assigned planned requirement.
			|| (security.hasPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT) &&
                    userId.equals(requirement.getAssigneeId()))
                    )
				
				return true;
		} else {
			//If requirement is unplanned and user has permission to edit unplanned requirement.
			if(security.hasPermission(projectId, "EDIT_OTHERS_UNPLANNED_REQUIREMENT") 

				//Or If requirement is owned by user and user has permission to edit own unplanned requirement.
			|| (security.hasPermission(projectId, "EDIT_SELF_UNPLANNED_REQUIREMENT") &&
				requirement.getOwnerId().compareTo(userId) == 0))
				
				return true;			
		}
		
		return false;
	}

	/**
	* Return true if the user can view requirement
	*/
	public static Boolean canViewRequirement(Requirement req, Long userId, SecurityHelper security) {

		// Returns a Boolean, but every path here gives a non-null value. View is granted by
		// view-others, or by view-self when the user owns the requirement; no assignee route
		// exists for viewing.
		if(req == null || userId == null || security == null)
			return false;

		Long projectId = req.getProjectId();

		// getIsPlanned is unboxed, so a requirement with a null planned flag throws
		// NullPointerException here.
		if(req.getIsPlanned()) {

			if(security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") ||
			(security.hasPermission(projectId, "VIEW_SELF_PLANNED_REQUIREMENT") &&
			req.getOwnerId().compareTo(userId) == 0))
				return true;

		} else {

			if(security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT") ||
			(security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") &&
			req.getOwnerId().compareTo(userId) == 0))
				return true;

		}

		return false;
	}

    /**
	* Return true if the user can delete requirement
	*/
	public static boolean canDeleteRequirement(Requirement req, Long userId, SecurityHelper security) {
        
		// Delete rules mirror view: delete-others, or delete-self on an owned requirement. Here
		// the owner comparison runs before the self permission check, so ownerId must be non-null
		// whenever delete-others is missing.
		boolean canDelete = false;
        
		if(req == null || userId == null || security == null)
			return false;
		
		Long projectId = req.getProjectId();
        
		if(req.getIsPlanned()) {
			
			if(security.hasPermission(projectId, "DELETE_OTHERS_PLANNED_REQUIREMENT") ||

				(req.getOwnerId().compareTo(userId) == 0 && 
					security.hasPermission(projectId, "DELETE_SELF_PLANNED_REQUIREMENT")))
				canDelete = true;
			
		} else {
			
			if(security.hasPermission(projectId, "DELETE_OTHERS_UNPLANNED_REQUIREMENT") ||

				(req.getOwnerId().compareTo(userId) == 0 &&
					security.hasPermission(projectId, "DELETE_SELF_UNPLANNED_REQUIREMENT")))
				canDelete = true;
			
		}
		
		return canDelete;
	}
	
	/**
	 * Hashing the application URL with MD5 gives a fixed 32-character code for a given deployment
	 * URL.
	 */
	public static String getSystemCode(HttpServletRequest request) {
		return Util.md5(RequestUtil.getAppURL(request));
	}

	public static Boolean hasRMsisUpgrade(ConfigManager configManager) {
        // An upgrade is reported only when the stored build number is lower than the compiled one;
        // equal or higher stored numbers give false.
        int lastRMsisBuild = configManager.getLastRMsisBuild();
        int currentRMsisBuild = ApplicationProperties.buildNumber;
        if (lastRMsisBuild < currentRMsisBuild){
            return true;
        }else {
            return false;
        }
    }

	/**
	 * Get boolean value, If a Trial license can be created
	 * @return Boolean value
	 */
	public static Boolean canInsertTrialLicense(RequirementManager reqManager, OrganizationManager orgManager, LicenseManager licenseManager, LicenseKey oldLicense){
		// Calls the five-argument check with no new license, which takes the trial-rules path.
		return canInsertTrialLicense(reqManager, orgManager, licenseManager, oldLicense, null);
	}
	public static boolean canInsertTrialLicense(RequirementManager reqManager, OrganizationManager orgManager, LicenseManager licenseManager, LicenseKey oldLicense, LicenseKey newLicense){
		/*
		 * If it is development license then return true
		 */
		boolean canInsert = true;
		// A development license is accepted without the count, requirement or age checks.
		if(newLicense != null && newLicense.isDevelopmentLicense() != null && newLicense.isDevelopmentLicense()){
			canInsert = true;
		}else if(newLicense == null || (newLicense.isTrialLicense() != null && newLicense.isTrialLicense())){
			int count = licenseManager.getLicenseCount();
			// Once nine or more licenses are stored, no further trial license is allowed.
			if(count >= 9){
				canInsert = false;
			}else if((oldLicense == null || !oldLicense.isKeyInstalled()) && reqManager.hasAnyRequirement()){
				canInsert = false;
			}else{
				Organization org = orgManager.getOrganization();
				if(org != null){
					Date createdAt = org.getCreatedAt();
					// 30 days in milliseconds
					long trialTimeAllowed = 2592000000L;
					
					Date d = new Date();
					long difference = d.getTime() - createdAt.getTime();	
					
					// 2592000000 ms is 30 × 24 × 3600 × 1000. An organization created 31 days ago
					// exceeds it, so the trial is refused; when no organization is found the age
					// check is skipped and the result stays true.
					if(difference >= trialTimeAllowed){
						canInsert = false;
					}
				}
			}
		}
		return canInsert;
	}

    /**
     * Joins the project key and number with "-R", so "ABC" and 12 give "ABC-R12";
     * getUniqueIdByUniqueIdString parses this form back.
     */
    public static String getRequirementKey(String projectKey, Long uniqueId) {
        return projectKey+"-R"+uniqueId;
    }

    /**
     * Same pattern with "-T", so "ABC" and 12 give "ABC-T12".
     */
    public static String getTestCaseKey(String projectKey, Long uniqueId) {
        return projectKey+"-T"+uniqueId;
    }

    public static String getFullRequirementKey(Requirement req) {
		// Appends the sequential version in braces, for example "ABC-R12 {3}".
		return req.getRequirementKey()+" {"+req.getSequentialVersion()+"}";
	}

    public static String getFullRequirementKeyByMap(Map map) {
		// Uses the "requirementKey" and "version" keys, the same keys addRequirementIdMap writes,
		// so it formats maps built there.
		return map.get("requirementKey")+" {"+map.get("version")+"}";
	}

    public static String getFullTestCaseKey(TestCase tc) {
		// Same braces format as requirements, using the test case's version.
		return tc.getKey()+" {"+tc.getVersion()+"}";
	}

    public static void addRequirementIdMap(Requirement req, Map reqMap) {
        // Writes the identifying fields into the caller's map; "version" holds the sequential
        // version, not the branch-local version number.
        reqMap.put("id", req.getId());
        reqMap.put("uniqueId", req.getUniqueId());
        reqMap.put("requirementKey", req.getRequirementKey());
        reqMap.put("version", req.getSequentialVersion());
        reqMap.put("projectId", req.getProjectId());
    }

    public static Map<String,Object> getTestCaseIdMap(TestCase tc) {
        // Both "testCaseKey" here and "key" in getTestCaseLinkHashMap hold tc.getKey(), so callers
        // can read either name.
        Map<String,Object> tcMap = new HashMap();
        tcMap.put("id", tc.getId());
        tcMap.put("uniqueId", tc.getUniqueId());
        tcMap.put("testCaseKey", tc.getKey());
        tcMap.put("version", tc.getVersion());

        return tcMap;
    }

    public static Map<String,Object> getTestCaseLinkHashMap(TestCase tc) {
        // Adds key and summary on top of the id fields, giving the minimal map needed to show a
        // link to a test case.
        Map<String,Object> tcMap = getTestCaseIdMap(tc);
        tcMap.put("key", tc.getKey());
        tcMap.put("summary", tc.getSummary());
        return tcMap;
    }

    public static List<Map> getTestCasesLinkHashMap(List<TestCase> tcs) {
		// A null or empty input gives an empty list, never null.
		List<Map> tcsMap = new ArrayList<Map>();
		if(tcs != null && !tcs.isEmpty()) {
			for(TestCase tc : tcs) {
                tcsMap.add(getTestCaseLinkHashMap(tc));
			}
			return tcsMap;
		}
		
		return tcsMap;
	}

    public static List<Map> getRequirementsLinkHashMap(List<Requirement> requirements) {
		// A null or empty input gives an empty list; each element goes through
		// getRequirementLinkHashMap.
		List<Map> requirementsMap = new ArrayList<Map>();
		if(requirements != null && !requirements.isEmpty()) {
			for(Requirement req : requirements) {
				requirementsMap.add(getRequirementLinkHashMap(req));
			}
			return requirementsMap;
		}
		
		return requirementsMap;
	}

    public static Map getRequirementLinkHashMap(Requirement req) {
		// Combines the id fields with text, status and the "{version}" form of the key for link
		// displays.
		Map<String,Object> requirementMap = new HashMap();
        addRequirementIdMap(req, requirementMap);
        requirementMap.put("text", req.getText());
        requirementMap.put("fullRequirementKey", getFullRequirementKey(req));
        requirementMap.put("requirementStatusId", req.getRequirementStatusId());
		return requirementMap;
	}

    public static Map getRequirementHashMap(Requirement req, TimeTracking timeTracking, Map<Long,User> idUserMap, boolean isAssigneeFullName)
            throws RMsisException {
		// Builds the full view map of a requirement. Efforts are converted through timeTracking,
		// externalId is added only for planned requirements, and users come from idUserMap when
		// one is given or from the entity's own owner and assignee otherwise. isAssigneeFullName
		// switches the assignee label from username to first name.
		Map<String,Object> reqMap = new HashMap();
        addRequirementIdMap(req, reqMap);
        reqMap.put("isLocked", req.getIsLocked());
        reqMap.put("text", req.getText());
        reqMap.put("htmlText", req.getHtmlText());
        reqMap.put("description", req.getDescription());
        reqMap.put("size", req.getSize());
        // timeTracking must be non-null; the stored effort values are converted to display values
        // rather than copied.
        reqMap.put("estimatedEffort", timeTracking.getEffortValue(req.getEffort()));
        reqMap.put("actualEffort", timeTracking.getEffortValue(req.getActualEffort()));
		reqMap.put("technicalRiskId", req.getTechnicalRiskId());
		reqMap.put("priorityId", req.getPriorityId());
		reqMap.put("criticalityId", req.getCriticalityId());
		reqMap.put("feasibilityId", req.getFeasibilityId());
		reqMap.put("requirementStatusId", req.getRequirementStatusId());
        reqMap.put("isPlanned", req.getIsPlanned());
		reqMap.put("ownerId", req.getOwnerId());
        reqMap.put("assigneeId", req.getAssigneeId());
        // getIsPlanned is unboxed by == true, so a null planned flag throws here.
        if(req.getIsPlanned() == true)
            reqMap.put("externalId", req.getExternalId());

        User assignee;
        // When idUserMap is given, an id missing from it gives a null user, even if the entity
        // itself has that user set.
        if(idUserMap!=null) assignee = idUserMap.get(req.getAssigneeId());
        else assignee = req.getAssignee();
        User owner;
        if(idUserMap!=null) owner = idUserMap.get(req.getOwnerId());
        else owner = req.getOwner();

        if(owner != null)
            reqMap.put("owner", owner.getUsername());
        else
            reqMap.put("owner", null);

        if(assignee != null) {
            if(isAssigneeFullName == true)
                reqMap.put("assignee", assignee.getFirstName());
            else
                reqMap.put("assignee", assignee.getUsername());

            // assigneeState is true only for ACTIVE users; with no assignee it defaults to true,
            // so views show no inactive marker.
            reqMap.put("assigneeState", UserStatus.ACTIVE.equals(assignee.getStatus()));
        }else {
            reqMap.put("assignee", null);
            reqMap.put("assigneeState", true);
        }

        reqMap.put("createdAt",req.getCreatedAt());
        reqMap.put("updatedAt", req.getUpdatedAt());
		return reqMap;
	}

    public static Long getUniqueIdByUniqueIdString(String projectKey, String unique) {
        // Defaults the marker to "-r", the lowercase form of the "-R" used by getRequirementKey.
        return getUniqueIdByUniqueIdString(projectKey, unique, "-r");
    }

    /**
     * Accepts a plain number or a key such as "ABC-R12" and returns the number, or null. The key
     * match ignores case: "abc-r12" with key "ABC" lowers to "abc-r12", starts with "abc-r", and
     * leaves "12". A different prefix, a non-numeric remainder, or null input all end as null,
     * because the outer catch swallows every exception.
     */
    public static Long getUniqueIdByUniqueIdString(String projectKey, String unique, String smallCode) {
        Long uniqueId = null;

        try {
            try {
                // A plain number is tried first, so "12" is accepted without any project key
                // check.
                uniqueId = new Long(unique);
            } catch(NumberFormatException nfe) {
                String uniqueLower = unique.toLowerCase();
                String projectKeyLower = projectKey.toLowerCase()+smallCode;
                if(uniqueLower.startsWith(projectKeyLower)) {
                    Integer length = projectKeyLower.length();
                    uniqueId = new Long(uniqueLower.substring(length));
                }
            }

        } catch(Exception e) {
        }

        return uniqueId;
    }

    /**
     * Marks the result as failed and logs the exception. RMsisException messages are shown to the
     * user, while any other exception is replaced by a generic text so internal messages stay out
     * of the response.
     */
    public static void handleException(Exception e, Map result, Log log) {

        result.put("hasErrors", true);

        if (e instanceof RMsisException) {
            log.error(e.getMessage(),e);
            result.put("error", e.getMessage());
        } else {
            log.error(e.getMessage(),e);
            result.put("error", "An error has occurred");
        }
    }

	public static String getRMsisLogFilePath(String rmsisHome) {
		// Joins paths with "/", and the home path is used as given; getFileLogs trims it before
		// calling.
		return rmsisHome+"/logs/rmsis.log";
	}

	public static String getDBConfFilePath(String rmsisHome) {
		return rmsisHome+"/conf/jdbc.properties";
	}

	public static String getMailConfFilePath(String rmsisHome) {
		return rmsisHome+"/conf/mail.properties";
	}

	public static String getFileLogs(String rmsisHome) {
		// A null home throws NullPointerException here; getLogStatistics catches it and skips the
		// section.
		rmsisHome = rmsisHome.trim();
		StringBuilder fileLog = new StringBuilder();
		fileLog.append("\n\n--- File Paths ------------------------------------------\n");
		fileLog.append("\n\t RMsis Home                   : ").append(rmsisHome);
		fileLog.append("\n\t RMsis Logs                   : ").append(getRMsisLogFilePath(rmsisHome));
		fileLog.append("\n\t Database Configuration File  : ").append(getDBConfFilePath(rmsisHome));
		fileLog.append("\n\t Mail Configuration File      : ").append(getMailConfFilePath(rmsisHome));
		return fileLog.toString();
	}

	/**
	 * Builds a multi-section diagnostic text: system properties, JVM memory and disk space,
	 * application properties, file paths, license key and database counts. Each risky section has
	 * its own try, so a failure appends an error line or skips that section while the rest still
	 * appear.
	 */
	public static String getLogStatistics(DataSource ds, ServletContext context, 
			  LicenseManager licenseManager, ProjectManager projectManager, 
			  RequirementManager requirementManager, UserManager userManager, 
			  CommentManager commentManager, AttachmentManager attachmentManager,
			  ArtifactManager artifactManager) {
		StringBuilder infoLog = new StringBuilder();

		infoLog.append("\n");
		infoLog.append("\n\n --- Java system properties --- \n");
		Properties p = System.getProperties();
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)p.get(key);
			infoLog.append("\n\t").append(key).append("  :  ").append(value);
		}
		infoLog.append("\n\n");

		infoLog.append("\n\n --- Java runtime logs --- \n");
		infoLog.append("\n\tAvailable processors (cores): ").append(Runtime.getRuntime().availableProcessors());
		infoLog.append("\n\tFree memory (bytes): ").append(Runtime.getRuntime().freeMemory());
		 // This will return Long.MAX_VALUE if there is no preset limit
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Maximum amount of memory the JVM will attempt to use
		infoLog.append("\n\tMaximum memory (bytes): ").append((maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
		infoLog.append("\n\tTotal memory available to JVM (bytes): ").append(Runtime.getRuntime().totalMemory());

		/*Directory stats*/
		File[] roots = File.listRoots();
		for (File root : roots) {
			infoLog.append("\n\tFile system root: ").append(root.getAbsolutePath());
			infoLog.append("\n\t\tTotal space (bytes): ").append(root.getTotalSpace());
			infoLog.append("\n\t\tFree space (bytes): ").append(root.getFreeSpace());
			infoLog.append("\n\t\tUsable space (bytes): ").append(root.getUsableSpace());
		}

		infoLog.append("\n\n");
		
		
		infoLog.append("\n\n--- Core Application Properties -------------------------\n");
		infoLog.append("\n\t Name                         : ").append(ApplicationProperties.appName);
		infoLog.append("\n\t Version                      : ").append(ApplicationProperties.appVersion);
		infoLog.append("\n\t Build #                      : ").append(ApplicationProperties.buildNumber);
		infoLog.append("\n\t Build Date                   : ").append(ApplicationProperties.releaseDate);
		
		try {
			// Failures while reading rmsisHome or building file paths are ignored, so the report
			// simply lacks the File Paths section.
			String rmsisHome = context.getInitParameter("rmsisHome");
			infoLog.append(getFileLogs(rmsisHome));
		}catch(Exception e){
		}
		
		infoLog.append("\n\n--- License Details -------------------------------------\n");
		try {
			String license = licenseManager.getLatestLicenseKey();
			if(license != null){	
				infoLog.append("\n\t License Key                  : ").append(license).append("\n");
			}else{
				infoLog.append("\n\t License is not set.");
			}
		} catch (Exception e) {
            infoLog.append("\n\t Error : ").append(e.getMessage());
		}
		
		infoLog.append("\n\n--- Database Statistics ---------------------------------\n");
		try {
			// The connection is used only for metadata and is closed before the count queries,
			// which go through the managers and not through this connection.
			Connection conn = ds.getConnection();
			DatabaseMetaData dbMetaData = conn.getMetaData();
            infoLog.append("\n\t DBMS Type              : ").append(dbMetaData.getDatabaseProductName());
            infoLog.append("\n\t DBMS Version           : ").append(dbMetaData.getDatabaseProductVersion());
            infoLog.append("\n\t Database Name          : ").append(dbMetaData.getURL());
			conn.close();	
						
            infoLog.append("\n\t Projects                     : ").append(projectManager.getProjectsCount());
            infoLog.append("\n\t Requirements                 : ").append(requirementManager.getRequirementsCount());
            infoLog.append("\n\t Users                        : ").append(userManager.getUsersCount());	
            infoLog.append("\n\t Comments                     : ").append(commentManager.getCommentsCount());	
            infoLog.append("\n\t Attachments                  : ").append(attachmentManager.getAttachmentsCount());	
            infoLog.append("\n\t Artifacts                    : ").append(artifactManager.getTotalCount());
		} catch (Exception e) {
            infoLog.append("\n\t Error : ").append(e.getMessage());
		}
		infoLog.append("\n");
		
		return infoLog.toString();
	}

    /**
     *  Returns DetachedCriteria to get Entity Ids by criteria with given Linked Entity Id.
     * @param linkedEntityId Linked Entity Id
     * @param entityType Entity Type In Link
     * @param linkedEntityType Linked Entity Type in Link
     * @return DetachedCriteria
     */
    public static DetachedCriteria getEntityIdCriteriaByLinkedEntityId(Long linkedEntityId, String entityType, String linkedEntityType) {
        // Selects distinct entityId values from non-removed links whose linked side is the given
        // id and whose type names match. Being a DetachedCriteria, it runs only once a caller
        // binds it to a session or uses it as a subquery.
        return DetachedCriteria.forClass(EntityLink.class)
            .add(Restrictions.eq("linkedEntityId", linkedEntityId))
            .createAlias("entityType", "et")
                .add(Restrictions.eq("et.name", entityType))
            .createAlias("linkedEntityType", "let")
                .add(Restrictions.eq("let.name", linkedEntityType))
            .add(Restrictions.eq("remove",false))
            .setProjection(Projections.distinct(Projections.property("entityId")));
    }

    /**
     * Returns DetachedCriteria to get Entity Ids by criteria with given Linked Entity Ids.
     * @param linkedEntityIds Linked Entity Ids
     * @param entityType Entity Type In Link
     * @param linkedEntityType Linked Entity Type in Link
     * @return DetachedCriteria
     */
    public static DetachedCriteria getEntityIdCriteriaByLinkedEntityIds(List<Long> linkedEntityIds, String entityType, String linkedEntityType) {
        // Same as the single-id form but matches any of the given linked ids through
        // SQLRestrictions.in.
        return DetachedCriteria.forClass(EntityLink.class)
            .add(SQLRestrictions.in("linkedEntityId", linkedEntityIds))
            .createAlias("entityType", "et")
                .add(Restrictions.eq("et.name", entityType))
            .createAlias("linkedEntityType", "let")
                .add(Restrictions.eq("let.name", linkedEntityType))
            .add(Restrictions.eq("remove", false))
            .setProjection(Projections.distinct(Projections.property("entityId")));
    }


    /**
    * Returns DetachedCriteria to get Linked Entity Ids by criteria with given Entity Id.
    * @param entityId Entity Id
    * @param entityType Entity Type In Link
    * @param linkedEntityType Linked Entity Type in Link
    * @return linkedDetachedCriteria
    */
    public static  DetachedCriteria getLinkedEntityIdCriteriaByEntityId(Long entityId, String entityType, String linkedEntityType) {
        // The reverse direction: given the entity side, it selects distinct linkedEntityId values
        // from non-removed links.
        return DetachedCriteria.forClass(EntityLink.class)
            .add(Restrictions.eq("entityId", entityId))
            .createAlias("entityType", "et")
                .add(Restrictions.eq("et.name", entityType))
            .createAlias("linkedEntityType", "let")
                .add(Restrictions.eq("let.name", linkedEntityType))
            .add(Restrictions.eq("remove", false))
            .setProjection(Projections.distinct(Projections.property("linkedEntityId")));
    }

	/**
	 * Returns DetachedCriteria to get Linked Entity Ids by criteria with given Entity Id.
	 * @param entityId Entity Id
	 * @param entityType Entity Type In Link
	 * @param linkedEntityType Linked Entity Type in Link
	 * @param remove Remove in Links is false or not
	 * @return linkedDetachedCriteria
	 */
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityId(Long entityId, String entityType, String linkedEntityType, Boolean remove) {
		// Any non-null remove value, TRUE included, adds remove=false; only null omits the filter
		// and so also returns removed links.
		DetachedCriteria dc = DetachedCriteria.forClass(EntityLink.class)
												.add(Restrictions.eq("entityId", entityId))
												.createAlias("entityType", "et")
													.add(Restrictions.eq("et.name", entityType))
												.createAlias("linkedEntityType", "let")
													.add(Restrictions.eq("let.name", linkedEntityType))
												.setProjection(Projections.distinct(Projections.property("linkedEntityId")));

		if(remove != null) {
			dc.add(Restrictions.eq("remove", false));
		}				

		return dc;
	}

    /**
     * Returns DetachedCriteria to get Linked Entity Ids by criteria with given Entity Ids.
     * @param entityIds Entity Ids
     * @param entityType Entity Type In Link
     * @param linkedEntityType Linked Entity Type in Link
     * @return linkedDetachedCriteria
     */
    public static DetachedCriteria getLinkedEntityIdCriteriaByEntityIds(List<Long> entityIds, String entityType, String linkedEntityType) {
		// Same as getLinkedEntityIdCriteriaByEntityId but for a list of entity ids; the
		// remove=false filter is applied unconditionally.
		DetachedCriteria dc = DetachedCriteria.forClass(EntityLink.class)
												.add(SQLRestrictions.in("entityId", entityIds))
												.createAlias("entityType", "et")
													.add(Restrictions.eq("et.name", entityType))
												.createAlias("linkedEntityType", "let")
													.add(Restrictions.eq("let.name", linkedEntityType))
												.setProjection(Projections.distinct(Projections.property("linkedEntityId")));
            dc.add(Restrictions.eq("remove", false));
            return dc;
    }

    /**
	* Returns DetachedCriteria to get Linked Entity Ids criteria by entity type and linked type.
	* @param entityType Entity Type In Link
	* @param linkedEntityType Linked Entity Type in Link
	* @return linkedDetachedCriteria
	*/
    public static DetachedCriteria getLinkedEntityIdCriteria(String entityType, String linkedEntityType) {
        // Has no id restriction, so it selects linked ids across all non-removed links of the
        // given type pair.
        return DetachedCriteria.forClass(EntityLink.class)
            .createAlias("entityType", "et")
                .add(Restrictions.eq("et.name", entityType))
            .createAlias("linkedEntityType", "let")
                .add(Restrictions.eq("let.name", linkedEntityType))
            .add(Restrictions.eq("remove", false))
            .setProjection(Projections.distinct(Projections.property("linkedEntityId")));
    }

    /**
	* Returns DetachedCriteria to get Linked Entity Ids by criteria with given Entity Id with IN Ids.
	* @param entityId Entity Id
	* @param entityType Entity Type In Link
	* @param linkedEntityType Linked Entity Type in Link
	* @param in in Ids
	* @return linkedDetachedCriteria
	*/
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityIdIN(Long entityId, String entityType, String linkedEntityType, List<Long> in) {
        // A null list disables the IN filter and falls back to the unrestricted query. An empty
        // list is changed in place: 0L is appended to the caller's list so the IN restriction has
        // at least one value.
        if(in != null) {
            if(in.isEmpty())
                in.add(0L);

            return DetachedCriteria.forClass(EntityLink.class)
                    .add(Restrictions.eq("entityId", entityId))
                    .createAlias("entityType", "et")
                        .add(Restrictions.eq("et.name", entityType))
                    .createAlias("linkedEntityType", "let")
                        .add(Restrictions.eq("let.name", linkedEntityType))
                    .add(Restrictions.eq("remove", false))
                    .add(SQLRestrictions.in("linkedEntityId", in))
                    .setProjection(Projections.distinct(Projections.property("linkedEntityId")));
        } else {
            return getLinkedEntityIdCriteriaByEntityId(entityId, entityType, linkedEntityType);
        }
	}

    /**
	* Returns DetachedCriteria to get Linked Entity Ids by criteria with given Entity Id with NOT IN Ids.
	* @param entityId Entity Id
	* @param entityType Entity Type In Link
	* @param linkedEntityType Linked Entity Type in Link
	* @param notIn NOT in Ids
	* @return linkedDetachedCriteria
	*/
	public static DetachedCriteria getLinkedEntityIdCriteriaByEntityIdNOTIN(Long entityId, String entityType, String linkedEntityType, List<Long> notIn) {
        // A null or empty exclusion list falls back to the unrestricted query rather than building
        // an empty NOT IN.
        if(notIn != null && !notIn.isEmpty()) {
            return DetachedCriteria.forClass(EntityLink.class)
                    .add(Restrictions.eq("entityId", entityId))
                    .createAlias("entityType", "et")
                        .add(Restrictions.eq("et.name", entityType))
                    .createAlias("linkedEntityType", "let")
                        .add(Restrictions.eq("let.name", linkedEntityType))
                    .add(Restrictions.eq("remove", false))
                    .add(Restrictions.not(SQLRestrictions.in("linkedEntityId", notIn)))
                    .setProjection(Projections.distinct(Projections.property("linkedEntityId")));
        } else {
            return getLinkedEntityIdCriteriaByEntityId(entityId, entityType, linkedEntityType);
        }
	}

    /**
     * Returns Comma separated values of corresponding map values of keys have in array.
     * @param ids Ids
     * @param map Map having relation of key to string
     * @return String having comma separated values
     */
	public static String getValueStringByIdsAndMap(List<?> ids, Map<?, String> map) {
		// Looks up each id in map and joins the non-blank values with ", ". For ids [1, 2, 3] and
		// map {1:"A", 3:"C"}, the result is "A, C". The counter j adds the separator only after
		// the first kept value.
		String result = "", value = null;
		int j = 0;
		if(ids != null && map != null) {
			for(Object id : ids) {
				value = map.get(id);
				if(value != null && !value.trim().equals("")) {
					if(j != 0) {
						result += ", ";
					}
					result += value;
					j++;
				}
			}
			return result;
		}

		return result;
	}

    /**
     * Sending user to requirements page with project id
     * @param projectId Project Id
     * @param projectManager ProjectManager object
     * @param request HttpServletRequest in which current context is saved
     * @param response HttpServletResponse which forwards it
     * @throws IOException  Throws if some error occurs in response, say content has already been set
     */
    public static void sendToRequirementsPage(Long projectId, ProjectManager projectManager, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Redirects to requirements.html under the application URL, adding the project id only
        // when it is positive and projectManager.get succeeds. For example, id 7 gives
        // "requirements.html?projectId=7", while an unknown id gives the bare page.
        String projectIdParam = "";

        if(projectId != null && projectId > 0) {
            projectIdParam = "?projectId="+projectId;

            //Just to be sure that if project exists
            try {
                projectManager.get(projectId);
            } catch(Exception e) {
                projectIdParam = "";
            }
        }
        response.sendRedirect(RequestUtil.getAppURL(request)+"requirements.html"+projectIdParam);
    }

    public static MultiValueMap<Long, Map> getReadableActivityStreamMap(List<ChangeGroup> cgs,UserManager userManager,
                                                   EntityTypeManager entityTypeManager, ConfigManager configManager, TimeTracking timeTracking)
            throws RMsisException {

        // Converts change groups into display maps grouped by entity id. Users are collected first
        // and fetched in one call, then each group's items get readable entity type, field and
        // operation names. Groups whose user is not found have no username or email keys.
        MultiValueMap<Long, Map> map = new MultiValueMap<Long, Map>();

        // A set removes duplicate user ids before the batch lookup.
        Set<Long> userIds = new HashSet<Long>();
        for (ChangeGroup cg1 : cgs) {
            userIds.add(cg1.getUserId());
        }
        Map<Long, User> users = userManager.getIdUserHashByIds(userIds);
        Map<Long, String> etHash = entityTypeManager.getIdNameHash();

        String sizeUnit = null, effortUnit = null;
        // Units are computed only when both timeTracking and configManager are available;
        // otherwise the unit strings stay null.
        if(timeTracking != null && configManager != null) {
            sizeUnit = " "+configManager.getRequirementSizeUnit();
            effortUnit = " man "+timeTracking.getRMsisEffortUnit();
        }
        for (ChangeGroup cg : cgs) {
            User user = users.get(cg.getUserId());
            Map<String, Object> cgMap = new HashMap<String, Object>();
            cgMap.put("id", cg.getId());
            cgMap.put("entityId", cg.getEntityId());

            if (user != null) {
                cgMap.put("username", user.getUsername());
                cgMap.put("email", user.getEmail());
            }

            cgMap.put("createdAt", cg.getCreatedAt());

            List<ChangeItem> cis = cg.getChangeItems();
            List<Map> items = new ArrayList<Map>();

            for (ChangeItem ci : cis) {
                Map<String, Object> item = new HashMap<String, Object>();

                item.put("id", ci.getId());
                item.put("entityType", etHash.get(ci.getEntityTypeId()));
                item.put("fieldName", FieldName.get(ci.getFieldName()));
                item.put("operation", OperationType.get(ci.getOperation()));
                item.put("oldValue", ci.getOldValue());

                String oldString = ci.getOldString();
                String newString = ci.getNewString();

                if(ci.getFieldName() != null && timeTracking != null) {
                    // Effort changes are converted for display: "16" goes through getDouble
                    // (unparseable text gives 0.0), then getEffortValue, then " man " and the
                    // effort unit are appended.
                    if (ci.getFieldName().equals("REQ_EFFORT") || ci.getFieldName().equals("REQ_ACTUAL_EFFORT")) {
                        if(oldString != null)
                            oldString = timeTracking.getEffortValue(Util.getDouble(oldString)) + effortUnit;
                        if(newString != null)
                            newString = timeTracking.getEffortValue(Util.getDouble(newString)) + effortUnit;
                    }
                    // Size changes keep their raw text and get a space and the configured size
                    // unit appended.
                    if (ci.getFieldName().equals("REQ_SIZE")) {
                        if(oldString != null)
                            oldString = oldString + sizeUnit;
                        if(newString != null)
                            newString = newString + sizeUnit;
                    }
                }

                item.put("oldString", oldString);
                item.put("newString", newString);
                item.put("oldDBId", ci.getOldDBId());
                item.put("oldVersion", ci.getOldVersion());
                item.put("newValue", ci.getNewValue());
                item.put("newDBId", ci.getNewDBId());
                item.put("newVersion", ci.getNewVersion());

                items.add(item);
            }

            cgMap.put("items", items);

            // The map groups values under the entity id, so several change groups for one entity
            // are kept together.
            map.put(cg.getEntityId(), cgMap);

        }

        return map;
    }

    public static List<Map> getReadableActivityStream(List<ChangeGroup> cgs,UserManager userManager,
                                                   EntityTypeManager entityTypeManager, ConfigManager configManager, TimeTracking timeTracking) throws RMsisException {

        // Flattens the grouped map into one list; groups for the same entity stay next to each
        // other because they are added entity by entity.
        MultiValueMap<Long, Map> activityMap = getReadableActivityStreamMap(cgs, userManager, entityTypeManager, configManager, timeTracking);

        List<Map> list = new ArrayList<Map>();
        Iterator it = activityMap.getMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            // Each value of the backing map is cast to List<Map>, the per-key collection that
            // MultiValueMap keeps.
            list.addAll((List<Map>) pairs.getValue());
	    }

        return list;
    }

    public static Map<Long, Double> getEffortMap(Collection<Requirement> requirements) {
        // A null collection throws NullPointerException; a duplicate id keeps the later effort
        // value.
        Map<Long, Double> effortMap = new HashMap<Long, Double>();
        for(Requirement req : requirements) {
            effortMap.put(req.getId(), req.getEffort());
        }
        return effortMap;
    }

    public static Map<Long, Integer> getBaselineStatusMap(Requirement requirement) {
        // Returns a one-entry map from the requirement id to its baseline status.
        Map<Long, Integer> map = new HashMap<Long, Integer>();
        map.put(requirement.getId(), requirement.getBaselineStatus());
        return map;
    }

    public static Map fillBaselineStatus(Requirement req, Map baselineStatusMap) {
        // Changes the requirement itself: a MARKED baseline becomes MARKED_AND_MODIFIED, and other
        // statuses are left unchanged. The status must be non-null because equals is called on it.
        // The id and the resulting status are put into the given map, or into a new map when null
        // is passed.
        if(baselineStatusMap == null)
            baselineStatusMap = new HashMap();

        if(req.getBaselineStatus().equals(BaselineStatus.MARKED)) {
            req.setBaselineStatus(BaselineStatus.MARKED_AND_MODIFIED);
        }
        baselineStatusMap.put(req.getId(), req.getBaselineStatus());
        return baselineStatusMap;
    }

    public static void setNextRequirementVersion(Requirement req, Requirement nextRequirement, String operation, RequirementDao requirementDao) throws RMsisException {
        // "version" continues the same branch only when req is the newest sequential version;
        // editing an older version starts a new branch at the default version. "branch" starts a
        // new branch directly, "copy" resets all three numbers to defaults, and any other
        // operation throws OPERATION_NOT_SUPPORTED.
        if (operation.equals("version")) {
            //Creating version for requirement
            Integer maxSeqNumber = requirementDao.getMaxSequentialVersionNumber(req);
            // maxSeqNumber must be non-null, since equals is called on it; a match means no later
            // version exists.
            if(maxSeqNumber.equals(req.getSequentialVersion())) {
                nextRequirement.setBranchNumber(req.getBranchNumber());
                nextRequirement.setVersion(requirementDao.getNextVersionNumber(req));
                nextRequirement.setSequentialVersion(requirementDao.getNextSequentialVersion(req));
            } else {
                nextRequirement.setVersion(Requirement.DEFAULT_VERSION);
                nextRequirement.setBranchNumber(requirementDao.getNextBranchNumber(req));
                nextRequirement.setSequentialVersion(requirementDao.getNextSequentialVersion(req));
            }
        } else if(operation.equals("branch")) {
            //Creating branch of requirement
            nextRequirement.setVersion(Requirement.DEFAULT_VERSION);
            nextRequirement.setBranchNumber(requirementDao.getNextBranchNumber(req));
            nextRequirement.setSequentialVersion(requirementDao.getNextSequentialVersion(req));
        } else if(operation.equals("copy")) {
            //Copying the requirement
            nextRequirement.setVersion(Requirement.DEFAULT_VERSION);
            nextRequirement.setSequentialVersion(Requirement.DEFAULT_VERSION);
            nextRequirement.setBranchNumber(Requirement.DEFAULT_BRANCH_NUMBER);
        } else {
            throw new RMsisException(ET.OPERATION_NOT_SUPPORTED, operation);
        }
    }

    /**
     * Reads CSV rows with the given separator, skipping the first row as a header and trimming
     * each token. Both the reader and the given stream are closed on success. Any failure becomes
     * ERROR_PARSING_FILE carrying the count of rows read, so callers can report roughly where
     * parsing stopped.
     */
    public static List<List<String>> parseCSVFromInputStreamReader(java.io.Reader streamReader, char seperator) throws RMsisException {
        int lineNumber = 0;
        int offset = 1;

        List<List<String>> list = new ArrayList<List<String>>();
        CSVReader reader;

        try {
            reader = new CSVReader(streamReader, seperator);
            String[] nextLine;

            while ((nextLine = reader.readNext()) != null) {
                lineNumber++;
                // offset 1 means row 1, the header, is skipped; a header plus two rows gives two
                // lists.
                if (offset < lineNumber) {
                    List<String> tokenList = new ArrayList<String>();

                    for (String token : nextLine) {
                        if (token != null)
                            token = token.trim();
                        tokenList.add(token);
                    }

                    list.add(tokenList);
                }
            }
            streamReader.close();
            reader.close();
        } catch (Exception e) {
            throw new RMsisException(ET.ERROR_PARSING_FILE, lineNumber);
        }

        return list;
    }

    public static List<List<String>> parseCSVFileToObjectList(MultipartFile mFile, char separator) throws RMsisException {
        // Defaults to skipping the header row.
        return parseCSVFileToObjectList(mFile, separator, true);
    }

    /**
     * Decodes an uploaded file using its byte order mark, skips the header when asked, and trims
     * each token. A null or empty file, or one with no data rows left, throws
     * EMPTY_OR_INVALID_FILE, so a header-only file is rejected. Read errors become
     * ERROR_PARSING_FILE with the row count reached.
     */
    public static List<List<String>> parseCSVFileToObjectList(MultipartFile mFile, char separator, boolean ignoreHeader) throws RMsisException {
        List<List<String>> list = new ArrayList<List<String>>();
        int offset = 0;
        Integer lineNumber = 0;

        if(ignoreHeader) {
            offset = 1;
        }

        if(mFile == null || mFile.isEmpty())
            throw new RMsisException(ET.EMPTY_OR_INVALID_FILE, null);
        
        try {
            InputStream inputStream = mFile.getInputStream();

            BOMInputStream bOMInputStream = new BOMInputStream(inputStream);
            
            ByteOrderMark bom = bOMInputStream.getBOM();
            
            // A BOM decides the charset, such as UTF-16 for a UTF-16 mark; without one the text is
            // read as UTF-8.
            String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();

            InputStreamReader streamReader = new InputStreamReader(new BufferedInputStream(bOMInputStream), charsetName);

            CSVReader reader = new CSVReader(streamReader, separator);
            String[] nextLine;

            while ((nextLine = reader.readNext()) != null) {
                lineNumber++;
                if (offset < lineNumber) {
                    List<String> tokenList = new ArrayList<String>();
                    for (String token : nextLine) {
                        if(token != null)
                            token = token.trim();
                        tokenList.add(token);
                    }
                    list.add(tokenList);
                }
            }
            streamReader.close();
            reader.close();
            inputStream.close();
        } catch (Exception e) {
            throw new RMsisException(ET.ERROR_PARSING_FILE, lineNumber);
        }

        // This check sits outside the try, so an empty result is reported as an empty file rather
        // than as a parse error.
        if(list.isEmpty())
            throw new RMsisException(ET.EMPTY_OR_INVALID_FILE, null);

        return list;
    }

    /**
     * Trims the string, turns blank input into null, and lowercases when asked. toLower is
     * unboxed, so it must be non-null whenever str is non-null.
     */
    public static String getProcessedString(String str, Boolean toLower) {
        if (str != null) {
            String trimmed = str.trim();
            if(trimmed.equals("")) {
                return null;
            }
            if(toLower == true) {
                return trimmed.toLowerCase();
            } else {
                return trimmed;
            }
        }
        return null;
    }

    public static List<String> getExternalIds(Collection<? extends ExternalEntityImpl> objs) {
		// Null external ids are skipped, so the list holds only entities that have one.
		List<String> list = new ArrayList<String>();
		if (objs != null) {
			String externalId;
			for (ExternalEntityImpl obj : objs) {
				
				externalId = obj.getExternalId();
				if(externalId != null) {
					list.add(externalId);
				}
			}
			return list;
		}
		
		return list;
	}

    public static List<String> getExternalIds(List<Map> externalObjs) {
		// Unlike the entity version, maps without an "externalId" add a null entry, so the output
		// keeps one entry per input map.
		List<String> list = new ArrayList<String>();
		if (externalObjs != null) {
			for (Map externalObj : externalObjs) {
				list.add(Util.getString(externalObj.get("externalId")));
			}
			return list;
		}

		return list;
	}

	public static Map<String, ? extends ExternalEntityImpl> getExternalIdExternalEntityMap(List<? extends ExternalEntityImpl> ees) {
		// Entities without an external id are left out, and a duplicate id keeps the later entity.
		Map<String, ExternalEntityImpl> map = new HashMap<String, ExternalEntityImpl>();
		
		if(ees == null || ees.isEmpty()) return map;

		for(ExternalEntityImpl ee : ees) {
			if(ee.getExternalId() != null) {
				map.put(ee.getExternalId(), ee);
			}
		}
		
		return map;
	}
	
	public static Map<String,Object> getBlankRelease() {
		// A placeholder release map with id 0 and a fixed name, for views that need an entry when
		// no release is set.
		Map<String,Object> blankRelease = new HashMap<String,Object>();
        blankRelease.put("id", 0);
        blankRelease.put("name", "???");
        return blankRelease;
	}

	public static String removeTrailingSlash(String string) {
		// Trims and removes one trailing slash only, so "a/b//" becomes "a/b/"; null passes
		// through unchanged.
		if(string != null) {
			string = string.trim();
			if(string.endsWith("/")) {
				string = string.substring(0, string.length()-1);
			}
		}
		
		return string;
	}
	
	/**
	 * Replaces line breaks with <br/> and optionally spaces with &nbsp;. BufferedReader.readLine
	 * treats \n, \r and \r\n alike, so "a\r\nb\n" gives "a<br/>b", with the final newline dropped.
	 * A null input gives "".
	 */
	public static String nlToBr(String str, boolean convertWhiteSpace) {
		if(str == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new StringReader(str));
			boolean firstLine = true;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			    if (!firstLine) {
			        sb.append("<br/>");
			    }
			    sb.append(line);
			    firstLine = false;
			}
			str = sb.toString();
			if(convertWhiteSpace) {
				str = str.replaceAll(" ", "&nbsp;");
			}
		} catch(IOException err) { ; }
		
		return str;
	}

	/**
	 * Formats a stored rich text value for export in one of four ways. If rich text is retained,
	 * entities are unescaped and newlines optionally become <br/>. If not, tags are stripped first
	 * and entities unescaped after, so escaped text such as &lt;b&gt; ends up as literal
	 * characters instead of being removed as a tag. The value must be a String, because of the
	 * cast.
	 */
	public static String formatRichText(Object obj, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV) {
		String str = null;
		if(obj != null) {
			str = (String)obj;
			
			if(isRetainRichTextOutputInCSV) {
				str = StringEscapeUtils.unescapeHtml(str);
				if(isRemoveCRLFFromCSV) {
					return nlToBr(str, false);
				} else {
					return str;
				}
			} else {
				if(isRemoveCRLFFromCSV) {
					return removeCRLFForCSV(StringEscapeUtils.unescapeHtml(convertHTMLToPlainText(str)));
				} else {
					return StringEscapeUtils.unescapeHtml(convertHTMLToPlainText(str));
				}
			}
		}
		
		return str;
	}

	/**
	 * Shortens text for display; length -1 disables it. Strings up to length + 3 characters stay
	 * whole. Otherwise, with start 0 and length 10, a 14-character string keeps its first 10
	 * characters and gets " ..." appended. The second argument of String.substring is an end
	 * index, so a non-zero start gives fewer than length characters.
	 */
	public static String substring(String string, int start, int length) {
		if(length != -1) {
			if(string.length() <= (length+3)) {
				return string;
			}

			String str;
			str = string.substring(start, length);
			str += " ...";
			return str;
		}
		return string;
	}

	public static List convertToList(String json) throws RMsisException {
		// Jackson parses a JSON array into a List of plain maps, lists and scalars; parse errors
		// are wrapped in RMsisException.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(json, List.class);
		} catch (Exception e) {
			throw new RMsisException("Unable to convert to list.", e);
		}
	}
	public static Map convertToMap(String json) throws RMsisException {
		// Parses a JSON object into a Map; malformed JSON or a non-object root raises
		// RMsisException.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(json, Map.class);
		} catch (Exception e) {
			throw new RMsisException("Unable to convert to map.", e);
		}		
	}
	
	public static String permission(String pType, Long id, String operation) {
		// Builds keys in the form type_id_operation; for example, type "X", id 5 and operation
		// "EDIT" give "X_5_EDIT".
		return pType+"_"+id+"_"+operation;
	}

	public static String op(Long orgId, String operation) {
		// Organization-scoped key using PD.ORG as the type prefix.
		return permission(PD.ORG, orgId, operation);
	}
	
	public static String pp(Long projectId, String operation) {
		// Project-scoped key using PD.PRJ as the type prefix.
		return permission(PD.PRJ, projectId, operation);
	}
	
	public static Set<String> permissions(String pType, Long id, List<Operation> oprs) {
		// A Set removes duplicate operation names, so repeated operations give one key.
		Set<String> permisions = new HashSet();
		for(Operation opr : oprs) {
			permisions.add(permission(pType, id, opr.getName()));
		}
		return permisions;
	}

	public static String get(ServletRequest request, String param, String defaultValue) {
		// Returns the trimmed parameter, or the default only when the parameter is absent; a
		// present but blank value comes back as "".
		String value = request.getParameter(param);
		if (value != null) {
			return value.trim();
		} else {
			return defaultValue;
		}
	}
		
	public static Long getLong(ServletRequest request, String param, Long defaultValue) {
		// Absent or blank parameters give the default; non-numeric values throw
		// NumberFormatException from getLong.
		String value = get(request, param, null);
		if(value == null || value.equals("")) 
			return defaultValue;

		return Util.getLong(value);
	}
	
	public static Long getLong(ServletRequest request, String param, Long defaultValue, boolean isLteZeroNull) {
		// With isLteZeroNull, null, zero and negative values all become null, including a default
		// of 0 or less.
		Long value = getLong(request, param, defaultValue);
		if(isLteZeroNull) {
			if(value == null || value <= 0)
				return null;
			
            return value;
		}
		return value;
	}
	
	public static String truncateToSingleDecimalPointIfDouble(Double d) {
		// Pattern "0.#" keeps at most one decimal and drops a trailing zero: 2.0 gives "2" and
		// 2.46 gives "2.5".
		DecimalFormat df = new DecimalFormat("0.#"); 
		return df.format(d);		
	}

	public static double roundToDecimals(Double d, int c) {
		// Scales, rounds half up with Math.round, and scales back: 1.236 with c = 2 gives 123.6,
		// then 124, then 1.24. A null input gives 0.
		if(d != null) {
			long temp=Math.round(d*Math.pow(10,c));
			
			return (((double)temp)/Math.pow(10,c));
		}
		
		return 0d;
	}
	
	public static List<Long> exclude(List<Long> list, boolean zero, boolean minusOne) {
		// Removes zeros and/or minus ones from the given list in place and returns the same list,
		// so the list must be mutable. The i-- re-checks the element that shifts into the removed
		// slot: [0, 5, -1, 0] with both flags gives [5].
		if(list != null) {
			for(int i=0; i<list.size();i++) {
				if(zero && list.get(i).equals(0L)) {
					list.remove(i);
					i--;
				}else if(minusOne && list.get(i).equals(-1L)) {
					list.remove(i);
					i--;
				}
			}
			return list;
		}
		
		return list;
	}

	/**
	 * Returns database product name, or the default type
	 * if it cannot be read
	 * @return String database Product Name
	 */
	public static String getDatabaseType(DataSource ds, String defaultType){
		// Any failure to connect or read metadata prints the stack trace and returns defaultType,
		// so callers get a name either way.
		try {
			Connection conn = ds.getConnection();
			DatabaseMetaData dbMetaData = conn.getMetaData();
			conn.close();
			return dbMetaData.getDatabaseProductName();
		} catch (Exception e) {
			e.printStackTrace();
			return defaultType;
		}
	}
	
	/**
	 * Returns list of field types which hold list options
	 * @return list of field types
	 */
	 public static List<String> getListTypeFields(){
		 // Field types whose values are options. A new list is built per call, so callers may
		 // change it freely.
		 List<String> fields = new ArrayList<String>();
		 fields.add(SimpleConstants.SINGLE_SELECT_LIST_FIELD);
		 fields.add(SimpleConstants.MULTI_SELECT_LIST_FIELD);
		 fields.add(SimpleConstants.HIERARCHICAL_VIEW_FIELD);
		 return fields;
	 }
	 
	 /**
	  * Returns list of field types which contain single value
	  * @return list of field types
	  */
	 public static List<String> getSingleValueFields(){
		// Single-select appears here and in the list-type fields, since it holds one option id;
		// callers check this list before the multi-value list.
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.TEXT_FIELD);
		fields.add(SimpleConstants.RICH_TEXT_AREA_FIELD);
		fields.add(SimpleConstants.INTEGER_FIELD);
		fields.add(SimpleConstants.REAL_VALUE_FIELD);
		fields.add(SimpleConstants.DATE_FIELD);
		fields.add(SimpleConstants.SINGLE_SELECT_LIST_FIELD);
		fields.add(SimpleConstants.JIRA_SPECIAL_FIELD);
		 return fields;
	 }
	 
	 /**
	  * Returns list of field types which contain multiple values
	  * @return list of field types
	  */
	 public static List<String> getMultiValueFields(){
		// Types that keep several values per entity; hierarchical fields count as multi-valued.
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.MULTI_SELECT_LIST_FIELD);
		fields.add(SimpleConstants.HIERARCHICAL_VIEW_FIELD);
		 return fields;
	 }
	 
	 /**
	  * Returns list of field types which are text type
	  * @return list of field types
	  */
	 public static List<String> getTextTypeFields(){
		// Types whose single value is shown as entered, with an optional unit, by the viewable
		// custom field helpers.
		List<String> fields = new ArrayList<String>();
		fields.add(SimpleConstants.TEXT_FIELD);
		fields.add(SimpleConstants.INTEGER_FIELD);
		fields.add(SimpleConstants.REAL_VALUE_FIELD);
		return fields;
	 }
	 
	 /**
	  * Returns map of entityids and comments
	  * @return entityId comments Map
	  */
		
	 public static Map<Long,List<Comment>> getEntityIdCommentsMap(String entityType, List<Long> entityIds, EntityLinkDao entityLinkDao, CommentDao commentDao) throws RMsisException {
			// Returns every requested entity id mapped to its list of comments, which may be
			// empty. Link rows are read once for all ids, and the comments are loaded in one batch
			// by id. Comment ids whose comment was not loaded are skipped, and a null or empty id
			// list gives an empty map.
			Map<Long,List<Comment>> entityIdCMap = new HashMap<Long,List<Comment>>();
			if(entityIds == null || entityIds.isEmpty()) {
				return entityIdCMap;
			}
				/** All entity's comment's ids*/
				Set<Long> allCommentIds = new HashSet<Long>();
				// allCommentIds is handed to the DAO with the entity ids and then used as the
				// batch of ids for loading comments.
				Map<Long,List<Long>> map = entityLinkDao.getLinkedEntityIdsMapByEntityIds(entityIds, entityType, "COMMENT", allCommentIds, "linkedEntityId");
				List<Comment> cs = commentDao.getCommentsByIds(allCommentIds);
				
				/**
				 * Resetting entity's comment's ids and entities attribute
				 */
				Map<Long, Comment> cMap = new HashMap<Long, Comment>();
				// The id-to-comment index lets each entity's comment list be built without further
				// queries.
				for(Comment c : cs) {
					cMap.put(c.getId(), c);
				}

				/** setting entity's comments in entity Map*/

				List<Long> commentIds;
				List<Comment> maplist;

				for(Long entityId : entityIds) {
					commentIds = map.get(entityId);
					maplist = new ArrayList<Comment>(); 
					if(commentIds != null) {
						for(Long commentId : commentIds) {
							if(cMap.containsKey(commentId)) {
								maplist.add(cMap.get(commentId));
							}
						}
					}
					entityIdCMap.put(entityId, maplist);
				}
			return entityIdCMap;
		}
	 
	 /**
	  * Add filter and table column display settings for entity
	  * @param projectId project id
	  * @param filterTables filter tables to get filter from
	  * @param tcdTables table column display tables to get settings from
	  * @param result result object in which to add information
	  */
	 
	 public static void addFiltersAndTableColumnSettings(Long projectId, String[] filterTables, String[] tcdTables, Map result,
		FilterManager filterManager, NamedFilterManager namedFilterManager, 
		TableColumnDisplayManager tcdManager, SecurityHelper security) throws Exception {
		 
		 // Calls the full version with no custom field columns, no removed columns and
		 // isBasicWorkflow false.
		 addFiltersAndTableColumnSettings(projectId, filterTables, tcdTables, result, 
				 filterManager, namedFilterManager, tcdManager,
				 null, null, security, false);
	 }
	 
	 public static void addFiltersAndTableColumnSettings(Long projectId, String[] filterTables, String[] tcdTables, Map result,
				FilterManager filterManager, NamedFilterManager namedFilterManager,
				TableColumnDisplayManager tcdManager, 
				Map<String, List<Map<String, Object>>> customFieldsMap,
				Map<String, List<String>> removeColumnsMap, SecurityHelper security, boolean isBasicWorkflow) throws Exception {
		 // Fills result with saved filters, named filters (as a JSON string), the public-filter
		 // permission and table column settings. Each part is added only when its manager and
		 // table list are given, and a null result does nothing. security must be non-null
		 // whenever namedFilterManager is given.
		 if(result != null) {
				if(filterTables != null && filterManager != null) {
					result.put("filterList", Util.getDomainHashMap(filterManager.getFilters(projectId, Arrays.asList(filterTables))));
					
					if(namedFilterManager != null) {
						Map namedFilterMap = namedFilterManager.getNamedFilterMapByTableName(projectId, Arrays.asList(filterTables));
						ObjectMapper mapper = new ObjectMapper();
						// The named filter map is stored as JSON text, not as a map, so the client
						// receives it ready to parse.
						result.put("namedFilterMap", mapper.writeValueAsString(namedFilterMap));
						result.put("createPublicFiltersPermission", security.hasPermission(projectId, Permission.CREATE_PUBLIC_NAMED_FILTERS));
					}
				}

				if(tcdManager != null && tcdTables != null) {
					List<String> tableNames = Arrays.asList(tcdTables);
					List<TableColumnDisplay> tcds = tcdManager.get(tableNames, projectId);
					// The column display configuration JSON is built by DT from the stored
					// settings plus the optional custom field and removed-column maps.
					result.put("tableColumnDisplayConf", DT.getTablesColumnDisplayConfJSON(tableNames, tcds, 
							customFieldsMap, removeColumnsMap, isBasicWorkflow));
				}
		}
	 }

	 
	 /**
	  * True only when the trimmed string is non-empty and every character is a digit, so "-3" and
	  * "1.5" are false and " 42 " is true. Character.isDigit also accepts non-ASCII digits.
	  */
	 public static boolean isNumeric(String str) {  

		 if(str!=null && !str.trim().isEmpty()) {
			 str = str.trim();
			 for (int i=0;i<str.length();i++) {
				 if (!Character.isDigit(str.charAt(i))) {
					 return false;
				 }
			 }
			 return true;
		 }
		 return false;
	 }

	/**
	 * Unlike isNumeric, a sign is allowed but surrounding spaces are not: "-3" is true and " 42"
	 * is false. Null also gives false, since parseInt throws NumberFormatException for it.
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3", "NaN" and
	 * "Infinity".
	 */
	public static boolean isReal(String str) {
		try {
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	/**
	 * Keys each map by its attr value read as a Long; a LinkedHashMap keeps the list order. The
	 * first exception, such as a non-numeric value, ends the loop silently and the partial map is
	 * returned.
	 */
	public static Map<Long, Map> getAttributeValueMap(String attr, List<Map> list) {
		Map<Long, Map> map = new LinkedHashMap<Long, Map>();

		try {
			for(Map m : list) {
				if(m.get(attr) != null)
					map.put(getLong(m.get(attr)), m);
			}
		} catch(Exception e) {
			
		}

		return map;
	}

	/**
	 * Collects the attr values as Longs in list order, skipping nulls; as with
	 * getAttributeValueMap, the first bad value stops the loop and the partial list is returned.
	 */
	public static List<Long> getAttributeList(String attr, List<Map> list) {
		List<Long> l = new ArrayList<Long>();

		try {
			for(Map m : list) {
				if(m.get(attr) != null)
					l.add(getLong(m.get(attr)));
			}
		} catch(Exception e) {
			
		}

		return l;
	}

    public static List<String> normalizeHierarchicalOptions(List<String> optionValues) {
		// Normalizes each option through normalizeHierarchicalOption; null entries become "".
		List<String> finalTokens = new ArrayList<String>();
		for(String optionValue : optionValues) {
			finalTokens.add(normalizeHierarchicalOption(optionValue));
		}
		return finalTokens;
	}

	/**
	 * Rewrites a path so each "/" becomes " / " with trimmed parts: "a/ b /c" gives "a / b / c".
	 * String.split drops trailing empty parts, so "a/b/" gives "a / b"; null gives "".
	 */
	public static String normalizeHierarchicalOption(String optionValue) {
		String finalToken = null;
		if(optionValue != null) {
			String[] tokens = optionValue.split("/");

			for(String token : tokens) {
				if(finalToken == null) {
					finalToken = "";
				} else {
					finalToken += " / ";
				}
				finalToken += token.trim();
			}
		}

		return finalToken == null ? "" : finalToken;
	}

    /**
     * Creates FieldOptions for the missing levels of a slash path, linked to their parents. Each
     * level's full prefix, in normalized " / " form, is looked up in the saved options
     * (targetFieldHash, id values) and in options created earlier in this import
     * (newTargetFieldHash). For "A/B/C" with "A" saved as id 7: A sets parent id 7, B is new with
     * parent id 7, and C is new with B as its parent object. The result is [B, C].
     */
    private static List<FieldOption> getHierarchicalFieldOptions(Long fieldId, String optionValue, Map<String,Long> targetFieldHash, Map<String,FieldOption> newTargetFieldHash) {

        List<FieldOption> fos = new ArrayList<FieldOption>();

        String[] tokens = optionValue.split("/");
        // A value made only of slashes splits into no tokens, so it yields an empty list.
        if(tokens.length > 0) {
            FieldOption parentFO = null, fo;
            Long parentFOId = null;
            String finalToken, correspondingToken;
            int count = tokens.length;
            for(int i=1; i<=count; i++) {
                // The prefix for level i is rebuilt from the first i trimmed tokens, matching the
                // normalized keys stored in the hashes.
                finalToken = tokens[0].trim();

                for(int j=1; j<i; j++) {
                    finalToken += " / "+tokens[j].trim();
                }

                correspondingToken = tokens[i-1].trim();

                if(targetFieldHash.get(finalToken) == null && newTargetFieldHash.get(finalToken) == null) {
                    fo = EntityFiller.fillFieldOption(null, fieldId, correspondingToken, null);

                    // A new option links by id when its parent is already saved, or by object when
                    // the parent is new and has no id yet.
                    if(parentFOId != null) {
                        fo.setParentFieldOptionId(parentFOId);
                    } else if(parentFO != null) {
                        fo.setParentFieldOption(parentFO);
                    }

                    fos.add(fo);
                    parentFO = fo;
                    parentFOId = null;

                    newTargetFieldHash.put(finalToken, fo);
                    //The complete string value exists for the last token.
                    if(i == count) {
                        // The last level is also stored under the raw input string, so later rows
                        // with the same unnormalized value find it directly.
                        newTargetFieldHash.put(optionValue, fo);
                    }
                } else {
                    // An existing level becomes the parent for the next level; taking the id
                    // clears the object form and the reverse, so only one parent link is set.
                    if(targetFieldHash.get(finalToken) != null) {
                        parentFOId = targetFieldHash.get(finalToken);
                        parentFO = null;
                    } else if(newTargetFieldHash.get(finalToken) != null) {
                        parentFO = newTargetFieldHash.get(finalToken);
                        parentFOId = null;
                    }

                }
            }

            return fos;
        }

        return fos;
	}
	/**
	 * Creates FieldOptions for an imported value according to the custom field's type. Single and
	 * multi select get one option holding the whole value, keyed by its text in
	 * newTargetFieldHash; hierarchical values are split into levels. Any other type, a missing
	 * type map or type, or a missing custom field id throws.
	 */
	public static List<FieldOption> fillImportedFieldOption(GenericImporter importer, Map<String, Long> targetFieldHash, GenericImporterField gif, String value, Map<String,FieldOption> newTargetFieldHash) throws RMsisException {
		
		List<FieldOption> fos = new ArrayList<FieldOption>();
		
		Map<Long,String> fieldTypeHash = importer.getFieldTypeHash();
		
		if(fieldTypeHash != null) {
			Long cfId = gif.getCustomFieldId();
			if(cfId != null) {
				String fieldType = fieldTypeHash.get(gif.getCustomFieldTypeId());
				if(fieldType != null) {

                    if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)
                        || fieldType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD)) {
                        FieldOption fo = EntityFiller.fillFieldOption(null, cfId, value, null);
                        newTargetFieldHash.put(fo.getOption(), fo);
                        fos.add(fo);
                    } else if(fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
                        fos.addAll(getHierarchicalFieldOptions(cfId, value, targetFieldHash, newTargetFieldHash));
                    } else {
                        throw new RMsisException("Field Type not supported.");
                    }
                } else {
					throw new RMsisException(ET.INVALID_ARGS, null);
				}
			} else {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Custom Field");
			}
			
		} else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		return fos;
	}

	/**
	 * Maps each custom field's name to its value wrapped in the HTML used by wrapWithFontSize.
	 * Missing values use defaultValue, and a null or empty result stays unwrapped. Fields sharing
	 * a name keep the later value.
	 */
	public static Map<String, String> getViewableCustomFieldMap(Map<Long, String> customFieldMap, List<CustomField> customFieldList, String defaultValue) {
		if(customFieldMap == null)
			customFieldMap = new HashMap<Long, String>();
		Map<String, String> fieldMap = new HashMap<String, String>();
		String value;
		
		for(CustomField cf : customFieldList) {
			value = customFieldMap.get(cf.getId());
			if(value == null)
				value = defaultValue;
			fieldMap.put(cf.getName(), Util.wrapWithFontSize(value));
		}
		
		return fieldMap;
	}
	
	public static Map<Long, String> getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, List<CustomField> customFieldList, Map<Long, String> fTypeHash, Map<String, String> optionHash, boolean retainCRLF, boolean retainRichText) {
		// Uses ", " between list values, appends units, and treats the output as not for PDF.
		return getViewableCustomFieldMap(reqFieldMap, customFieldList, fTypeHash, optionHash, ", ", true, retainCRLF, retainRichText, false);		
	}
	
	public static String getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, CustomField cf, Map<Long, String> fTypeHash, Map<String, String> optionHash) {
		// Uses ", " between list values and appends units.
		return getViewableCustomFieldMap(reqFieldMap, cf, fTypeHash, optionHash, ", ", true);
	}	
	
	/**
	 * Returns the display text for one custom field. Text-like types take the first value plus an
	 * optional unit ("12" with unit "kg" gives "12 kg"). Dates read the value as epoch
	 * milliseconds and format it as "dd MMM yyyy", and single select maps an option id through
	 * optionHash. Multi-value types join mapped labels: values ["3", "5"] with {"3":"Red",
	 * "5":"Blue"} give "Red, Blue". Other cases give null.
	 */
	public static String getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, CustomField cf, Map<Long, String> fTypeHash, Map<String, String> optionHash, String listSeparator, boolean addUnits) {
		String returnValue = null;
		if(reqFieldMap != null) {
			
			//Field information hash map
			List<String> textTypeFields = Util.getTextTypeFields();
			String fType = fTypeHash.get(cf.getFieldTypeId());
			List<String> values = reqFieldMap.get(cf.getId());
			List<String> singleValueFields;
			List<String> multiValueFields;
			
			String valuesStr;
			int count2;

			if(values != null) {
				singleValueFields = Util.getSingleValueFields();
				multiValueFields = Util.getMultiValueFields();
				String value, valueStr;
				
				if(singleValueFields.contains(fType)) {
					if(!values.isEmpty()) {
						value = values.get(0);	
						if(textTypeFields.contains(fType) || fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)
                            || fType.equals(SimpleConstants.JIRA_SPECIAL_FIELD)) {
							
							valueStr = value;
							
							if(cf.getFieldUnit() != null && addUnits)
								valueStr += " "+cf.getFieldUnit();
							
							returnValue = valueStr;
						} else if(fType.equals(SimpleConstants.DATE_FIELD)) {
							if(value != null) {
								returnValue = Util.getFormattedDate(new Date(Util.getLong(value)), "dd MMM yyyy");
							}						
						} else if(fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
							returnValue = optionHash.get(value);
						}
					}
				} else if(multiValueFields.contains(fType)) {
					valuesStr = "";
					count2 = values.size();
					for(int j=0; j<count2; j++) {
						// An option id missing from optionHash is added as the text "null", since
						// string concatenation accepts a null value.
						valuesStr += optionHash.get(values.get(j));
						if(j != count2-1) {	valuesStr += listSeparator;	}
					}
					returnValue = valuesStr;
				}
			}
		}
		
		return returnValue;
	}
	/**
	 * Builds display values for several custom fields, keyed by field id. Fields with no stored
	 * values are left out. Plain text in PDF output gets line breaks and spaces converted to HTML.
	 * Rich text goes raw into PDF and through formatRichText elsewhere, with removeCRLF passed as
	 * its CSV line-break flag.
	 */
	public static Map<Long, String> getViewableCustomFieldMap(MultiValueMap<Long, String> reqFieldMap, List<CustomField> customFieldList, Map<Long, String> fTypeHash, Map<String, String> optionHash,
		String listSeparator, boolean addUnits, boolean removeCRLF, boolean retainRichText, boolean isPDF) {
		Map<Long, String> customFieldMap = new HashMap<Long, String>();
		if(reqFieldMap != null) {
			
			//Field information hash map
			List<String> textTypeFields = Util.getTextTypeFields();
			String fType;
			List<String> values;
			List<String> singleValueFields;
			List<String> multiValueFields;
			String value, valueStr;
			String valuesStr;
			int count2, j;
			
            for(CustomField cf : customFieldList) {

                fType = fTypeHash.get(cf.getFieldTypeId());

                values = reqFieldMap.get(cf.getId());

                if(values != null) {
                    singleValueFields = Util.getSingleValueFields();
                    multiValueFields = Util.getMultiValueFields();

                    if(singleValueFields.contains(fType)) {
                        if(!values.isEmpty()) {
                            value = values.get(0);
                            // The negated test sends dates and single-select values to the lookup
                            // branch and leaves text, rich text and the special field type for the
                            // text branch below.
                            if(!textTypeFields.contains(fType)
                                && !fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)
                                && !fType.equals(SimpleConstants.JIRA_SPECIAL_FIELD)) {

                                if(fType.equals(SimpleConstants.DATE_FIELD)) {
                                    if(value != null) {
                                        customFieldMap.put(cf.getId(), Util.getFormattedDate(new Date(Util.getLong(value)), "dd MMM yyyy"));
                                    }
                                } else if(fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
                                    customFieldMap.put(cf.getId(), optionHash.get(value));
                                }
                            } else {

                                valueStr = value;

                                /** converting (\n) newline character to (<br/>) for multi-line text field in pdf**/
                                if(isPDF == true && fType.equals(SimpleConstants.TEXT_FIELD))
                                    valueStr = Util.nlToBr(valueStr, true);
                                    
                                if(fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD)) {
                                    if(isPDF == true) {
                                        // PDF output keeps the stored rich text markup so it can
                                        // be rendered, instead of converting it.
                                        valueStr = value;
                                    } else {
                                        valueStr = Util.formatRichText(value, removeCRLF, retainRichText);
                                    }
                                }
                                // Units are appended after any conversion, so rich text with a
                                // unit ends with the unit after the formatted text.
                                if(cf.getFieldUnit() != null && addUnits)
                                    valueStr += " "+cf.getFieldUnit();

                                customFieldMap.put(cf.getId(), valueStr);
                            }
                        }
                    } else if(multiValueFields.contains(fType)) {
                        valuesStr = "";
                        count2 = values.size();
                        for(j=0; j<count2; j++) {
                            // Joins the mapped labels of every stored option id with
                            // listSeparator; missing labels appear as "null".
                            valuesStr += optionHash.get(values.get(j));
                            if(j != count2-1) {	valuesStr += listSeparator;	}
                        }
                        customFieldMap.put(cf.getId(), valuesStr);
                    }
                }
            }

			return customFieldMap;
		}
		
		return customFieldMap;
	}
		
	/**
	 * Attaches each entity's custom field values under "customFieldMap", found by the map's "id";
	 * entities without an entry get null.
	 */
	public static void addCustomFieldMapToEntityListMap(List<Map> entityListMap, Map<Long, MultiValueMap<Long, String>> entityFieldMap) {
		Long id;
		
		for(Map entityMap : entityListMap) {
			id = getLong(entityMap.get("id"));
			entityMap.put("customFieldMap", entityFieldMap.get(id));
		}
		
	}

    /**
     * Adds "artifacts" and "testCases" lists to requirement maps, using two batch lookups by
     * requirement id. Maps are taken by position for each index of reqIds, so requirementListMap
     * must have at least as many entries; the lookup itself uses each map's own "id", not the
     * matching position in reqIds.
     */
    public static void addTraceabilityInfoInRequirementListMap(List<Long> reqIds,
        List<Map> requirementListMap, ArtifactManager artifactManager, TestCaseManager testCaseManager)
            throws RMsisException {

		Map<Long, List<Artifact>> aMap = artifactManager.getRequirementIdArtifactsMapByRequirementIds(reqIds);
		Map<Long, List<TestCase>> tMap = testCaseManager.getRequirementIdTestCasesMapByRequirementIds(reqIds);

		int count = reqIds.size();
		
		for(int i=0; i<count; i++) {
			Map reqMap = requirementListMap.get(i);
			if(reqMap != null) {
				Long reqId = getLong(reqMap.get("id"));

				if(reqId != null) {
					List<Artifact> as = aMap.get(reqId);
					List<TestCase> ts = tMap.get(reqId);

                    // getDomainHashMap turns a missing list into an empty one, so requirements
                    // without links get empty lists rather than null.
                    List<Map> artifacts = getDomainHashMap(as);
                    for(Map artifact : artifacts) {
                        // The assignee entry is removed from each artifact map before it is added,
                        // so these nested artifact maps carry no assignee data.
                        artifact.remove("assignee");
                    }
					reqMap.put("artifacts", artifacts);
					reqMap.put("testCases", Util.getDomainHashMap(ts));
				}
			}
		}
	}

    public static List getAttributeListFromListMap(List list, String attribute) {
		// Each element must be a Map; missing attributes add null, so the output matches the input
		// size.
		List attrList = new ArrayList();

		if(list ==  null || list.isEmpty()) 
			return attrList;
		
		for(Object aList : list) {
			Map map = (Map) aList;
			attrList.add(map.get(attribute));
		}
		
		return attrList;
	}

	/**
	 * Returns true at the first permission the user both holds and meets the scope of. The
	 * edit-self permissions also need the user to own the requirement, and edit-allocated needs
	 * the user to be the assignee; any other held permission is enough by itself. For example,
	 * with [edit-self, edit-others], a user who is not the owner but holds edit-others gets true
	 * on the second entry.
	 */
	public static boolean hasTransitionPermission(Requirement req, List<String> permissions, SecurityHelper security) {
		Long projectId = req.getProjectId();
		Long userId = security.getUserId();
		
		boolean hasPermission;

		for(String permission : permissions) {

			hasPermission = security.hasPermission(projectId, permission);

			if(hasPermission) {
				if(permission.equals(Permission.EDIT_SELF_UNPLANNED_REQUIREMENT)
				  || permission.equals(Permission.EDIT_SELF_PLANNED_REQUIREMENT)) {
					if(userId.equals(req.getOwnerId()))
						return true;
				} else if(permission.equals(Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT)) {
					if(userId.equals(req.getAssigneeId()))
						return true;
				} else {
					return true;
				}
			}
		}

		return false;
	}

	public static List<Long> getActiveStatusStates(Requirement req, MultiValueMap<Long, String> targetStatusPermissionMap, SecurityHelper security) {
		// Lists the target status ids whose permission list passes hasTransitionPermission; a null
		// permission map or a null list for a status gives no entry for it.
		List<Long> activeStates = new ArrayList<Long>();

		if(targetStatusPermissionMap == null)
			return activeStates;

		Long targetStatusId;
		List<String> permissions;
		Iterator it = targetStatusPermissionMap.getMap().entrySet().iterator();
		while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
			targetStatusId = (Long) pairs.getKey();
			permissions = (List<String>) pairs.getValue();

			if(permissions != null) {
				if(hasTransitionPermission(req, permissions, security))
					activeStates.add(targetStatusId);
			}
	    }
		
		return activeStates;		
	}

	public static String getFixFormatString(String format, String str) {
        // Returns the part after a fixed prefix, or null when the prefix is absent:
        // "CustomField-12" with "CustomField-" gives "12". str must be non-null.
        if(str.startsWith(format))
            return str.substring(format.length());

        return null;
    }

	/**
	 * Collects request parameters named CustomField-<id> into field id → all values, the reverse
	 * of getCustomFieldName. Other names give null and are skipped, as does an empty suffix, but a
	 * non-numeric suffix such as "CustomField-x" makes Long.parseLong throw out of this method.
	 */
	public static Map<Long, List<String>> getCustomFieldFilter(HttpServletRequest request) {
		Enumeration names = request.getParameterNames();
		String param;
		Map<Long,List<String>> map = new HashMap<Long, List<String>>();
		Long fieldId;

		while(names.hasMoreElements()) {
			param = (String) names.nextElement();
			fieldId = Util.getLong(Util.getFixFormatString("CustomField-", param));
			if(fieldId != null) {
				map.put(fieldId, Arrays.asList(request.getParameterValues(param)));
			}
		}

		return map;
	}

	/**
	 * Adds a readable entry for each filtered custom field into filterMap: the field name mapped
	 * to its selected option labels, joined by getValueStringByIdsAndMap. Field ids not in cfs are
	 * ignored, and a null or empty filter does nothing.
	 */
	public static void addCustomFieldFilterMap(Map filterMap, Map<Long,List<String>> customFieldFilter, List<? extends CustomFieldEntityImpl> cfs, Map<String,String> optionHash) {
		if(customFieldFilter == null || customFieldFilter.isEmpty())
			return;

		Map<Long, String> customFieldMap = new HashMap<Long, String>();

		for(CustomFieldEntityImpl cf : cfs) {
			customFieldMap.put(cf.getId(), cf.getName());
		}

		Long fieldId;
		String cfName;
		List<String> options;

		for(Map.Entry<Long,List<String>> entry : customFieldFilter.entrySet()) {
			fieldId = entry.getKey();
			cfName = customFieldMap.get(fieldId);

			if(cfName != null) {
				options = entry.getValue();
				filterMap.put(cfName, Util.getValueStringByIdsAndMap(options, optionHash));
			}
		}
	}

	/**
	 * Sets "filterFooter" on result. With startIndex 20, 10 records, 45 in total and type
	 * "requirements", it reads "Now showing 21 to 30 of 45 requirements."; an empty filterMap adds
	 * "No filters applied. " in front. No key is set when both parts are empty.
	 */
	public static void addFilterFooter(Map result, Map filterMap, Integer startIndex, Integer recordsCount, Integer totalRecords, String entityType) {
		if(result == null || filterMap == null)
			return;

		String filterFooter = "";
		if(filterMap.isEmpty()) {
			filterFooter = "No filters applied. ";
		}
		if(startIndex != null && recordsCount != null && totalRecords != null && entityType != null) {
			if(totalRecords > 0) {
				filterFooter += "Now showing "+(startIndex+1)+" to "+(startIndex+recordsCount)+" of "+totalRecords+" "+entityType+".";
			}
		}

		if(!filterFooter.equals(""))
			result.put("filterFooter", filterFooter);
	}

	public static String getCustomFieldName(Long id) {
		// Builds the same parameter name that getCustomFieldFilter parses back.
		return "CustomField-"+id;
	}

	/**
	 * Turns simple HTML into plain text with CRLF line breaks and "*" bullets. Specific tags are
	 * replaced before the generic tag strip, which would otherwise delete them first:
	 * "<ul><li>a</li><li>b</li></ul>" gives "\r\n    * a\r\n    * b\r\n". Only &nbsp; is decoded
	 * here; other entities are left for the caller to unescape.
	 */
	public static String convertHTMLToPlainText(Object obj) {

        if(obj != null) {
            String html = obj.toString();
            html = html.replaceAll("</?span.*?>","");
            html = html.replaceAll("<br/?>","\r\n");
            html = html.replaceAll("<li.*?>","\r\n    * ");
            html = html.replaceAll("</li>","");
            html = html.replaceAll("<[o,u]l.*?>","");
            html = html.replaceAll("</[o,u]l>","\r\n");
            html = html.replaceAll("<div.*?>","\r\n");
            html = html.replaceAll("</div>","");
            html = html.replaceAll("&nbsp;"," ");
            html = html.replaceAll("<.*?>","");
            html = html.replaceAll("</.*?>","");

            return html;
        }

        return "";

    }
	public static String removeCRLFForCSV(Object obj) {

        if(obj != null) {
            // The \r\n alternative is tried first, so a CRLF pair becomes one space instead of
            // two; lone \r or \n also become one space each.
            return obj.toString().replaceAll("\\r\\n|\\r|\\n", " ");
        }

        return "";
    }

	public static List<String> split(String str, String separator) {
		// Keeps blank tokens by default.
		return split(str, separator, false);
	}

	/**
	 * Splits on separator, which is a regular expression, and trims each token. "a, ,b," with ","
	 * gives ["a", "", "b"], since String.split drops trailing empty parts; with ignoreBlankOrNull
	 * it gives ["a", "b"]. Null input gives an empty list.
	 */
	public static List<String> split(String str, String separator, boolean ignoreBlankOrNull) {
		List<String> list = new ArrayList<String>();
		if(str != null) {
			String[] tokens = str.split(separator);
			for(String rawToken : tokens) {
				String token = rawToken.trim();
				if(!token.equals("") || (token.equals("") && !ignoreBlankOrNull)) {
					list.add(token);
				}
			}
			return list;
		}
		return list;
	}
		
	/**
	 * Builds an HTML message telling an inactive user whom to contact. With one active admin it
	 * names that admin, with several it lists them, and with none it gives only the first
	 * sentence. Angle brackets around emails are written as &lt; and &gt; so they display as text
	 * in HTML.
	 */
	public static String getInactiveUserErrorMsg(Long orgId, UserManager userManager) {
		List<User> activeAdmins = userManager.getActiveAdminUsers(orgId);
		String msg = "Your account is not active. ";
		
		if(activeAdmins.size() == 1) {
			msg += "Please contact administrator \""+activeAdmins.get(0).getUsername()+" &lt;"+activeAdmins.get(0).getEmail()+"&gt;\" "
					+ "to activate your account.";
		} else if(!activeAdmins.isEmpty()) {
			msg += "Please contact administrator to activate your account.<br/>List of active Admins: <br/>";
			String separator = ", ", admins="";
			// Up to ten admins are shown one per line; longer lists are separated by commas to
			// keep the message compact.
			if(activeAdmins.size() <= 10)
				separator = "<br/>";
			for(int i=0; i<activeAdmins.size();i++) {
				admins += activeAdmins.get(i).getUsername()+" &lt;"+activeAdmins.get(i).getEmail()+"&gt;";
				if(i != activeAdmins.size()-1)
					admins += separator;
			}
			
			msg += admins;
		}
		
		return msg;
	}

	/**
	 * Prefers the first name, falls back to the username when the first name is blank, and uses
	 * "Anonymous" for a null user.
	 */
	public static String getUserName(User user) {
		String username="";
		if(user != null) {
			if(user.getFirstName() == null || user.getFirstName().trim().equals("")) {
				username = user.getUsername();
			} else {
				username = user.getFirstName();
			}
		} else {
			username = "Anonymous";
		}

		return username;
	}
	
	/**
	 * Uppercases only the first character; null and "" are returned unchanged.
	 */
	public static String ucFirst(String str) {
		if(str != null && !str.isEmpty()) {
			return Character.toUpperCase(str.charAt(0)) + str.substring(1);
		}
		return str;
	}

	/**
	 * Capitalizes each space-separated chunk; runs of spaces are kept because they split into
	 * empty chunks: "hello  world" gives "Hello  World".
	 */
	public static String ucFirstChunks(String str) {
		if(str != null && !str.isEmpty()) {
			String values[] = str.split(" ");
			String result = "";
			int count = values.length;
			for(int i=0; i<count; i++) {
				result += ucFirst(values[i]);
				if(i<count-1)
					result += " ";
			}
			return result;
		}
		return str;
	}
	/**
	 * The display name comes from getUserName, but user must be non-null since getEmail is called
	 * directly; an unsupported charset for the name raises UnsupportedEncodingException.
	 */
	public static InternetAddress getInternetAddress(User user) throws UnsupportedEncodingException {
		String username = getUserName(user);
		String email = user.getEmail();
		return new InternetAddress(email, username);
	}
	/**
	 * Opens and closes one transport to test the mail settings, using credentials only when the
	 * sender requires auth. Any exception from connect or close counts as failure and is logged,
	 * and a close failure replaces an earlier connect error as the one logged.
	 */
	public static boolean testMailConnection(MailSender mailSender) {
		Exception ex = null;
        Transport transport = null;
        boolean isSuccess = false;
        
        try {
            transport = mailSender.getTransport();
            if(mailSender.isAuthRequired()) {
                transport.connect(mailSender.getUsername(), mailSender.getPassword());
            } else {
                transport.connect();
            }
            isSuccess = true;
        } catch (Exception e) {
            ex = e;
        } finally {
            try {
                if(transport != null)
                    transport.close();
            } catch(Exception ex1) {
                ex = ex1;
            }
        }

        if(ex != null) {
        	isSuccess = false;
        	log.error(ex.getMessage(),ex);
        }
        log.debug("Checking Mail Connection - Is Connected? : "+isSuccess);
        
        return isSuccess;
	}
	/**
	 * This method fetch request params help of passed param and return as a map
	 * @param request 
	 * @param param i.e.. securityParams
	 * @return Map
	 */
	
	public static Map<String,String> getRequestParamOfTypeMap(HttpServletRequest request, String param) {
		// Collects parameters named like param[key] into key → first value; for example,
		// "securityParams[host]" with value "x" gives "host" → "x". Extra values of a repeated
		// parameter are ignored.
		Map<String,String> assocArray = new LinkedHashMap<String,String>();

		for(Object o : request.getParameterMap().entrySet()) {
			Map.Entry<String, String[]> entry = (Map.Entry) o;
			String name = entry.getKey();
			if(name.startsWith(param+"[")) {
				String key = name.substring(name.indexOf('[') + 1, name.indexOf(']'));
				assocArray.put(key, entry.getValue()[0]);
			}
		}

		return assocArray;
	}

    /**
     * Returns the entities in the order of ids, dropping ids with no matching entity; duplicate
     * ids repeat the same entity.
     */
    public static List getOrderedEntitiesAsInputIds(List<Long> ids, List<? extends BaseEntityImpl> baseEntities) {
		List list = new ArrayList();
		Map<Long,Object> map = new HashMap<Long,Object>();

		for(BaseEntityImpl obj : baseEntities) {
			map.put(obj.getId(), obj);
		}

		for(Long id : ids) {
			if(map.get(id) != null) {
				list.add(map.get(id));
			}
		}

		return list;
	}

	/**
	 * Publishes a DomainEvent through the Spring context; any exception is recorded in result
	 * through handleException rather than thrown.
	 */
	public static void publishEvent(Long projectId, ApplicationContext ctx, String desc,
									Long eventType, Integer eventSource, Map result, Log log) {
		try { 
    		DomainEvent event = new DomainEvent(projectId, eventType, eventSource, desc);
			ctx.publishEvent(event);
    	} catch (Exception e) {
    		handleException(e, result, log);
		}
	}
	
	/**
	 * Saves change groups first so each gets an id, then copies that id into its items'
	 * changeGroupId and saves the items. Saving items before their groups would leave them without
	 * a valid group id. An empty map does nothing.
	 */
	public static void saveHistoryByMap(Map<ChangeGroup, List<ChangeItem>> changeGroupListMap, HibernateTemplate ht) {
		Set<ChangeGroup> cgs = changeGroupListMap.keySet();
		if(cgs.isEmpty())
			return;
		
		for(Object o : cgs) ht.saveOrUpdate(o);
		
		Iterator it = changeGroupListMap.entrySet().iterator();
		List<ChangeItem> cis = new ArrayList<ChangeItem>();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry) it.next();
	        ChangeGroup cg = (ChangeGroup) pairs.getKey();
	        List<ChangeItem> value = (List<ChangeItem>) pairs.getValue();
	        for(ChangeItem aValue : value) {
	        	aValue.setChangeGroupId(cg.getId());
	        }
	        cis.addAll(value);
	    }
		
		if(!cis.isEmpty())
			for(Object o : cis) ht.saveOrUpdate(o);
	}
	
	/**
	 * Shallow copy: keys and values are shared with the source, only the map itself is new.
	 */
	public static Map copyMap(Map sourceMap) {
		Map targetMap = new HashMap();

		for(Object o : sourceMap.entrySet()) {
			Map.Entry pairs = (Map.Entry) o;
			targetMap.put(pairs.getKey(), pairs.getValue());
	    }

		return targetMap;
	}

	/**
	 * Restricts to ids below 1, so the criteria matches only rows whose id is zero or negative.
	 */
	public static Criteria getBlankCriteria(SessionFactory sessionFactory, Class className) {
		return sessionFactory.getCurrentSession().createCriteria(className)
				.add(Restrictions.lt("id", 1L));
	}

	/**
	 * Appends a non-blank unit in parentheses, for example "Weight (kg)"; the unit is trimmed.
	 */
	public static String getCustomFieldNameWithUnit(CustomFieldEntityImpl cf) {
		String cfName = cf.getName();
		if(cf.getFieldUnit() != null && !cf.getFieldUnit().trim().equals("")) {
			cfName += " ("+cf.getFieldUnit().trim()+")";
		}
		return cfName;
	}

	/**
	 * Compares two strings as integers, so "10" is greater than "9", unlike string order;
	 * non-numeric input throws NumberFormatException.
	 */
	@Deprecated
	public static int compare(String a, String b) throws NumberFormatException {
		int a1 = Integer.parseInt(a);
        int a2 = Integer.parseInt(b);
        if(a1 == a2)
            return 0;

		if(a1 < a2)
			return -1;

        return 1;
	}

    /**
     * With isGreaterThanEqualTo, equal versions give 1, so callers can test result > 0 for "at
     * least". "1.2" against "1.2" with the flag gives 1. Null input or a parse error gives 1 with
     * the flag and 0 without.
     */
    public static int compareVersion(String firstVersion, String secondVersion, boolean isGreaterThanEqualTo) {
		try {
			if(firstVersion != null && secondVersion != null) {
				int result = versionCompare(firstVersion, secondVersion);
				return (isGreaterThanEqualTo && result == 0) ? 1 : result;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isGreaterThanEqualTo ? 1 : 0;
	}

	/**
	 * Compares dotted versions part by part as integers. "1.10" against "1.9" differs at index 1,
	 * where 10 > 9 gives 1. When one is a prefix of the other, the longer wins: "1.2" against
	 * "1.2.0" gives -1.
	 */
	private static int versionCompare(String str1, String str2) {
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i=0;
		// set index to first non-equal ordinal or length of shortest version string
		while (i<vals1.length && i<vals2.length && vals1[i].equals(vals2[i])) {
		  i++;
		}
		// compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
		    // Only the first differing part is parsed as an integer, so non-numeric parts before
		    // it still match when they are equal as strings.
		    int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
		    return Integer.signum(diff);
		}
		// the strings are equal or one string is a substring of the other
		// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
		return Integer.signum(vals1.length - vals2.length);
	}	

	/**
	 * Reads the whole CLOB in 1024-character chunks; the reader is closed in finally and close
	 * errors are ignored. A null CLOB gives null.
	 */
	public static String clobToString(Clob clob) throws Exception {
	    if (clob != null) {
	        StringBuilder result = new StringBuilder();
	        Reader reader = null;
	        try {
	        	reader = clob.getCharacterStream();
	            char[] buffer = new char[1024];
	            int read;
	            while ((read = reader.read(buffer)) != -1) {
	                result.append(buffer, 0, read);
	            }
	        } finally {
	            try {
	            	if(reader != null)
	            		reader.close();
	            } catch(Exception e) { /* Do nothing */ }
	        }
	        return result.toString();
	    }
	    return null;
	}
	
	public static String blobToString(Blob blob) throws Exception {
	    if (blob != null) {
	        StringBuilder result = new StringBuilder();
	        Reader reader = null;
	        char[] buffer = new char[1024];
	        try {
	        	// The BLOB bytes are decoded as UTF-8 regardless of how they were stored.
	        	reader = new InputStreamReader(blob.getBinaryStream(), "UTF-8");
	            int read;
	            while ((read = reader.read(buffer)) != -1) {
	                result.append(buffer, 0, read);
	            }
	        } finally {
	            try {
	            	if(reader != null)
	            		reader.close();
	            } catch(Exception e) { /* Do nothing */ }
	        }
	        return result.toString();
	    }
	    return null;
	}
	
	/**
	 * Formats one comment as "[username] text", or a deletion notice when hidden. getIsHide is
	 * unboxed, and a hidden comment must have deletedBy set.
	 */
	public static String singleCommentExportedString(Comment comment) {
		String commentStr = "";
		if(comment != null) {
			if(comment.getUser() != null) commentStr += "["+comment.getUser().getUsername()+"] ";
			if(comment.getIsHide() == false) {
				commentStr += comment.getText();
			} else {
				commentStr += "This comment has been deleted by "+comment.getDeletedBy().getUsername();
			}
		}
		
		return commentStr;
	}
	
	/**
	 * Joins formatted comments with separator placed only between them; null or empty input gives
	 * "".
	 */
	public static String multipleCommentExportedString(List<Comment> comments, String separator) {
		String commentsString = "";
		if(comments != null && !comments.isEmpty()) {
			for(int j=0; j<comments.size(); j++) {
				if(j>0)
					commentsString += separator;
				commentsString += singleCommentExportedString(comments.get(j));
			}
			return commentsString;
		}
		return commentsString;
	}
	
	public static String getEntityFieldClassName(String entityType) throws RMsisException {
		// Maps the entity type name to its field class name, case-sensitive after trimming; blank
		// input or any other name throws.
		if(entityType == null || entityType.trim().equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Entity Type");
		}

		entityType = entityType.trim();
		
		if(entityType.equals("REQUIREMENT")) {
			return "RequirementField";
		} else if(entityType.equals("TESTCASE")) {
			return "TestCaseField";
		} else if(entityType.equals("TESTSTEP")) {
			return "TestStepField";
		} else {
			throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, null);
		}
	}
	
	/**
	 * Stores sortOn and sortOrder under "sorting" in filter, where the add*Sorting helpers read
	 * them; nothing is stored unless both parameters are present.
	 */
	public static void addSortingOptions(HttpServletRequest request, Map filter) {
		String sortOn = request.getParameter("sortOn");
		String sortOrder = request.getParameter("sortOrder");
		
		if(sortOn == null || sortOrder == null) return;
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("sortOn", sortOn.trim());
		map.put("sortOrder", sortOrder.trim());
		
		filter.put("sorting", map);
	}
	
	/**
	 * Sorts users only by a fixed set of property names; any other sortOn leaves sortColumn null,
	 * so no order is added and false is returned.
	 */
	public static boolean addUserSorting(Criteria c, Map filter) {
		if(filter == null)
			return false;
		
		Map sorting = (Map) filter.get("sorting");
		if(sorting == null)
			return false;

		String sortOn = (String) sorting.get("sortOn");
		String sortOrder = (String) sorting.get("sortOrder");
		String sortColumn = null;
		
		if(sortOn == null || sortOrder == null) return false;
		
		if(sortOn.equals("username")) {
			sortColumn = "username";
		} else if(sortOn.equals("firstName")) {
			sortColumn = "firstName";
		} else if(sortOn.equals("email")) {
			sortColumn = "email";
		} 
		
		return addSortingOrder(c, sortColumn, sortOrder);
	}

	/**
	 * Translates artifact sortOn values into Hibernate orders, joining related tables with LEFT
	 * JOIN so rows without the association still appear. Artifact keys get a custom order on text
	 * length, then text, so "A-9" sorts before "A-10" (3 characters before 4).
	 */
	public static boolean addArtifactSorting(Criteria c, Map filter) {
		if(filter == null)
			return false;
		
		Map sorting = (Map) filter.get("sorting");
		if(sorting == null)
			return false;

		String sortOn = (String) sorting.get("sortOn");
		String sortOrder = (String) sorting.get("sortOrder");
		String sortColumn = null;
		
		if(sortOn == null || sortOrder == null) return false;
		
		if(sortOn.equals("artifactKey")) {
			final boolean order = SimpleConstants.ASC_ORDER.equals(sortOrder);
			// The database type is read once, outside the Order, and captured by the anonymous
			// class.
			final boolean isMSSQL = isMSSQL();
			
			// The property name and ascending flag passed here are not used for the SQL, because
			// toSqlString is overridden below.
			c.addOrder(new Order("key", !order) {
				public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery)
						throws HibernateException {
					String lengthFunction = "length";
					// SQL Server names its string length function LEN, while others here use
					// length.
					if(isMSSQL) {
						lengthFunction = "LEN";
					}
					// Any sortOrder other than the ascending constant falls to descending here,
					// unlike addSortingOrder, which adds nothing for unknown values.
					if(order) {
						return  lengthFunction+"(external_id) ASC,external_id ASC";
					} else {
						return  lengthFunction+"(external_id) DESC,external_id DESC";
					}
                }
            });

			return true;
		} else if(sortOn.equals("artifactPriorityId")) {
			c.createAlias("artifactPriority","ap", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "ap.name";
		} else if(sortOn.equals("artifactTypeId")) {
			c.createAlias("artifactType","at", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "at.name";
		} else if(sortOn.equals("assigneeId")) {
			c.createAlias("assignee","assig", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "assig.username";
		} else if(sortOn.equals("reporterId")) {
			c.createAlias("owner","own", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "own.username";
		} else if(sortOn.equals("artifactStatusId")) {
			c.createAlias("artifactStatus","as", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "as.name";
		} else if(sortOn.equals("dueDate") || sortOn.equals("estimatedEffort") || sortOn.equals("remainingEffort")
					|| sortOn.equals("actualEffort")) {
			sortColumn = sortOn; 
		}

		return addSortingOrder(c, sortColumn, sortOrder);
	}

    /**
     * Maps requirement sortOn values to properties; requirementKey sorts by the numeric uniqueId,
     * so R2 comes before R10.
     */
    public static boolean addRequirementSorting(Criteria c, Map filter) {
		if(filter == null)
			return false;
		
		Map sorting = (Map) filter.get("sorting");
		if(sorting == null)
			return false;

		String sortOn = (String) sorting.get("sortOn");
		String sortOrder = (String) sorting.get("sortOrder");
		String sortColumn = null;
		
		if(sortOn == null || sortOrder == null) return false;
		
		if(sortOn.equals("requirementKey")) {
			sortColumn = "uniqueId";
		} else if(sortOn.equals("estimatedEffort")) {
			sortColumn = "effort";
		} else if(sortOn.equals("size")) {
			sortColumn = "size";
		} else if(sortOn.equals("createdAt")) {
			sortColumn = "createdAt";
		} else if(sortOn.equals("updatedAt")) {
			sortColumn = "updatedAt";
		} else if(sortOn.equals("ownerId")) {
			c.createAlias("owner","own", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "own.username";
		} else if(sortOn.equals("requirementStatusId")) {
			c.createAlias("requirementStatus","rs", CriteriaSpecification.LEFT_JOIN);
			sortColumn = "rs.name";
		}

		return addSortingOrder(c, sortColumn, sortOrder);
	}

	/**
	 * Only the test case key (as uniqueId) and externalId are sortable; other values return false
	 * without adding an order.
	 */
	public static boolean addTestCaseSorting(Criteria c, Map filter) {
		if(filter == null)
			return false;
		
		Map sorting = (Map) filter.get("sorting");
		if(sorting == null)
			return false;

		String sortOn = (String) sorting.get("sortOn");
		String sortOrder = (String) sorting.get("sortOrder");
		String sortColumn = null;

		if(sortOn == null || sortOrder == null) return false;
		
		if(sortOn.equals("htmlKey")) {
			sortColumn = "uniqueId";
		} else if(sortOn.equals("externalId")) {
			sortColumn = "externalId";
		}
		
		return addSortingOrder(c, sortColumn, sortOrder);
	}

	/**
	 * Adds ascending or descending order on sortColumn. It returns true whenever a column is
	 * given, even if sortOrder matches neither constant and no order is added; sortOrder must be
	 * non-null in that case.
	 */
	public static boolean addSortingOrder(Criteria c, String sortColumn, String sortOrder) {
		if(sortColumn != null) {
			if(sortOrder.equals(SimpleConstants.ASC_ORDER)) {
				c.addOrder(Order.asc(sortColumn));
			} else if(sortOrder.equals(SimpleConstants.DESC_ORDER)) {
				c.addOrder(Order.desc(sortColumn));
			}
			return true;
		}
		return false;
	}

	/**
	 * A positive project id checks the project permission, otherwise the organization permission
	 * is checked. Lack of permission throws ACCESS_DENIED instead of returning false, so the true
	 * result only confirms the check passed.
	 */
	public static boolean hasPermissionToManageCustomFields(SecurityHelper security, Long orgId, Long projectId) throws RMsisException {

		if(projectId != null && projectId > 0L) {
			if(!security.hasPermission(projectId, Permission.MANAGE_PROJECT_CUSTOM_FIELDS)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
		} else {
			if(!security.hasOrgPermission(orgId, Permission.MANAGE_GLOBAL_CUSTOM_FIELDS)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
		}

		// if reached here, then the user has the permission
		return true;
	}

	/**
	 * Writes Long and Integer values bare and quotes everything else, joined by commas without
	 * spaces. With escaping, [1, "it's"] gives 1,'it''s'. The collection and its elements must be
	 * non-null.
	 */
	public static String collectionToCSV(Collection values, boolean escapeSingleQuote) {
		StringBuilder result = new StringBuilder("");
		if(!values.isEmpty()) {
			for( Iterator it = values.iterator(); it.hasNext(); ) {
				Object value = it.next();
				if(value instanceof Long || value instanceof Integer) {
					result.append(value);
				} else {
					if(escapeSingleQuote)
						result.append("'").append(value.toString().replace("'", "''")).append("'");
					else
						result.append("'").append(value).append("'");
				}
				
				if(it.hasNext())
					result.append(",");
			}
		}
		
		return result.toString();
	}

	public static EntityFieldDao getEntityFieldDaoByEntityType(String entityType, RequirementFieldDao requirementFieldDao,
								TestCaseFieldDao testCaseFieldDao, TestStepFieldDao testStepFieldDao) throws RMsisException {

		// Returns the field DAO matching the entity type name exactly; an unknown type throws
		// ENTITY_NAME_NOT_SUPPORTED with the name.
		if(entityType == null)
			throw new RMsisException(ET.ENTITY_REQUIRED, "Entity Type");

		if(entityType.equals("REQUIREMENT")) {
			return requirementFieldDao;
		} else if(entityType.equals("TESTCASE")) {
			return testCaseFieldDao;
		} else if(entityType.equals("TESTSTEP")) {
			return testStepFieldDao;
		} else {
			throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, entityType);
		}
	}

	/**
	 * Adds the option to newFOs and then walks its children depth first, so each parent comes
	 * right before its subtree. Each child's level is its parent's plus one, its padding repeats
	 * three &nbsp; per level, and its nestedOption extends the parent's path: root "A" with child
	 * "B" gives level 1 and "A / B".
	 */
	private static void makeFieldOptionHierarchy(Map fo, List<Map> newFOs) {
        newFOs.add(fo);
        
        List<Map> children = (List) fo.get("children");
        if(children != null) {
            Integer level;
            String space;
            
            for(Map child : children) {
                level = Util.getInteger(fo.get("level")) + 1;
                space = "";
                for(int j=0; j<level; j++)
                    space += "&nbsp;&nbsp;&nbsp;";
                child.put("padding", space);
                child.put("level", level);
                child.put("nestedOption", Util.getString(fo.get("nestedOption"))+" / "+Util.getString(child.get("option")));
                makeFieldOptionHierarchy(child, newFOs);
            }
        }
    }
    
    // orders field options as a flattened hierarchy with nested option names
	public static List<Map> makeFieldOptionHierarchy(List<Map> fos, Map<Long, Map> idOptionHash) {
        List<Map> roots = new ArrayList<Map>();
        List<Map> newFOs = new ArrayList<Map>();
        Long parentFieldOptionId;
        Map parent;
        List<Map> children;
        
        // build id to option map if not given
        if(idOptionHash == null) {
        	idOptionHash = new HashMap<Long, Map>();
            for(Map fo : fos) {
        		idOptionHash.put(Util.getLong(fo.get("id")), fo);            
            }
        }
        
        for(Map fo : fos) {
            parentFieldOptionId = Util.getLong(fo.get("parentFieldOptionId"));
            if(parentFieldOptionId == null) {
                roots.add(fo);
            } else {
                parent = idOptionHash.get(parentFieldOptionId);
                children = (List) parent.get("children");

                if(children == null) {
                    children = new ArrayList<Map>();
                    parent.put("children", children);
                }

                children.add(fo);
            }
        }
        
        // recursively set nested option
        for(Map root : roots) {
            root.put("level", 0);
            root.put("padding", "");
            root.put("nestedOption", root.get("option"));
            makeFieldOptionHierarchy(root, newFOs);
        }
        
        return newFOs;
    }

	/**
	 * Picks the test case status from the first rule that matches the step statuses. ALL matches
	 * when every step status is listed in the rule, and ANY when at least one is. With rules [ALL
	 * {pass} → passed, ANY {fail} → failed] and steps [pass, fail], ALL fails and ANY matches,
	 * giving failed. No steps, or no matching rule, gives the default.
	 */
	public static Long getTargetTestCaseStatusId(List<Long> testStepStatusIds, List<Map> rules, Long defaultStatusId) {

		if(testStepStatusIds.isEmpty()) {
			return defaultStatusId;
		}

		String determiner;
		List<Long> statusIds;
		Long testCaseStatusId;

		rule_checking_loop: for(Map rule : rules) {

			determiner = Util.getString(rule.get("anyAll"));
			statusIds = Util.getListOfLongs(rule.get("testStepStatusIds"));
			testCaseStatusId = Util.getLong(rule.get("testCaseStatusId"));

			// Rules whose determiner is neither ALL nor ANY never match and are passed over.
			if("ALL".equals(determiner) && statusIds.containsAll(testStepStatusIds)) {
				return testCaseStatusId;
			} else if("ANY".equals(determiner)) {
				for(Long testStepStatusId : testStepStatusIds) {
					if(statusIds.contains(testStepStatusId)) {
						return testCaseStatusId;
					}
				}
				continue rule_checking_loop;
			}
		}

		return defaultStatusId;
	}

	/**
	 * Joins the values under key with ", "; maps without the key add the text "null", and a null
	 * list gives "".
	 */
	public static String getValueStringByListMapAndKey(List<Map> listMap, String key) {
		StringBuilder str = new StringBuilder();
		if(listMap != null) {
			int size = listMap.size();
			for(int j=0; j<size; j++) {
				str.append(listMap.get(j).get(key));
				if(j != size-1) {	str.append(", ");	}
			}
		}
		return str.toString();
	}

	/**
	 * Groups entity field rows by entity id and field id into lists, since a multi-valued field
	 * has several rows for the same pair.
	 */
	public static MultiKeyMap getEntityIdFieldIdEFMap(List<? extends EntityField> efs) {
		MultiKeyMap entityIdFieldIdEFMap = new MultiKeyMap();

		//Organise the entity fields and separate fields by entity id and field id
		for(EntityField ef : efs) {
			
			List values = (List) entityIdFieldIdEFMap.get(ef.getEntityIdValue(), ef.getFieldId());
			if(values == null) {
				values = new ArrayList();
				entityIdFieldIdEFMap.put(ef.getEntityIdValue(), ef.getFieldId(), values);
			}
			values.add(ef);
		}

		return entityIdFieldIdEFMap;
	}

	/**
	 * Compares an imported row with existing custom field values and sorts the work into delete
	 * (dEFs), save (sEFs) and create (newEFs plus entityEFMap) lists, which postImportCustomFields
	 * then persists. Fields not editable on a committed entity and fields without an imported
	 * column are skipped. Existing single values are updated when they change; multi-valued fields
	 * remove options that were dropped and add new ones; a blank import deletes all existing
	 * values.
	 */
	public static <T extends EntityField, U extends BaseEntityImpl> void importCustomFields(Class entityFieldClass, U entity, List<CustomField> cfs, Map<Long, String> fieldTypeHash, 
			MultiValueMap<String, String> reverseFieldMapping, Map<String,Object> row, MultiKeyMap entityIdFieldIdEFMap, List<T> dEFs, 
			List<T> sEFs, List<T> newEFs, MultiValueMap<U,T> entityEFMap, boolean isEntityCommitted) throws RMsisException {

		Long entityId = entity.getId();

		for(CustomField cf : cfs) {

            // getIsEditableForCommitted is unboxed, so it must be non-null whenever
            // isEntityCommitted is true.
            if(isEntityCommitted && cf.getIsEditableForCommitted() == false)
                continue;

			String fType = fieldTypeHash.get(cf.getFieldTypeId());
			// The field type must be found in fieldTypeHash, since equals is called on it.
			boolean isTextAreaField = fType.equals(SimpleConstants.RICH_TEXT_AREA_FIELD);
			
			if(reverseFieldMapping.containsKey(cf.getFieldName())) {

				Object value = row.get(cf.getFieldName());
				List<T> eEFs;
				boolean isExistingNull = false;

				if(entityId != null) {

					eEFs = (List<T>) entityIdFieldIdEFMap.get(entityId, cf.getId());

					if(eEFs == null || eEFs.isEmpty()) {
						isExistingNull = true;
					} else {//Update case

						if(isNotNullOrBlank(value)) { //New Value specified to import is not null
							if(fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {

								// This is the row's own list, not a copy: matched values are
								// removed from it, so afterwards it holds only the new options.
								List values = Util.getList(value);
								Long eValue;
								int index;

								for(T eEF : eEFs) {

									eValue = Util.getLong(eEF.getValue());
                                    if(eValue != null) {
                                        index = values.indexOf(eValue);
                                        if(index == -1) {//value is not specified in re-import, delete it because user has discarded it
                                            dEFs.add(eEF);
                                        } else {
                                            // remove(int) removes by position, so the matched
                                            // entry is taken out and not an element equal to the
                                            // index.
                                            values.remove(index);
                                        }
                                    } else {
                                        dEFs.add(eEF);
                                    }

								}

								for(Object o : values) {//Save the remaining fields
									if(isNotNullOrBlank(o)) {
										sEFs.add(EntityFiller.fillEntityField(entityFieldClass, null, entityId, cf.getId(), o.toString(), isTextAreaField));
									}
								}
							} else {

								T ef = eEFs.get(0);

								String eValue = ef.getValue();

								if(isTextAreaField) {
									eValue = ef.getTextValue();
								}

								// Text is compared with the trimmed stored value, and the row is
								// rewritten only when it differs, so an unchanged import adds
								// nothing to sEFs.
								if(eValue == null || !value.equals(eValue.trim())) { 

									if(isTextAreaField) {
										ef.setTextValue(value.toString());
									} else {
										ef.setValue(value.toString());
									}
									sEFs.add(ef);
								}
							}
						} else {
							dEFs.addAll(eEFs); //value is deleted by user, delete it
						}
					}
				} 

				// New entities, and existing ones with no stored rows for this field, get fresh
				// rows; a null value creates nothing.
				if((entityId == null || isExistingNull) && value != null) {//Entity is newly created

					List values = new ArrayList();

					if(fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
						values.addAll(Util.getList(value));
					} else {
						values.add(value);
					}

					if(!values.isEmpty()) {
						for(Object o : values) {
							if(isNotNullOrBlank(o)) {
                                // The entity id is left null here because new entities may not be
                                // saved yet; entityEFMap records the owner so the id can be filled
                                // in later.
                                T ef = (T) EntityFiller.fillEntityField(entityFieldClass, null, null, cf.getId(), o.toString(), isTextAreaField, true);
								newEFs.add(ef);
								entityEFMap.put(entity, ef);
							}
						}			
					}
				}
			}
		}
	}

	/**
	 * Must run after the entities are saved, so getId returns real ids to copy into their new
	 * field rows. Updated rows are appended into newEFs, changing the caller's list, and
	 * everything in it is saved before dEFs are deleted.
	 */
	public static <T extends EntityField, U extends BaseEntityImpl> void postImportCustomFields(List<T> newEFs, List<T> sEFs, List<T> dEFs, MultiValueMap<U,T> entityEFMap, HibernateTemplate ht) {
		if(!newEFs.isEmpty() || !sEFs.isEmpty()) {
			
			Map<U,List<T>> entityEFListMap = entityEFMap.getMap();

			for(U entity : entityEFListMap.keySet()) {
				List<T> EFs = entityEFListMap.get(entity);

				for(T EF : EFs) {
					EF.setEntityIdValue(entity.getId());	
				}
			}

			newEFs.addAll(sEFs);

			if(!newEFs.isEmpty()) {
				for(Object o : newEFs) ht.saveOrUpdate(o);
			}
		}

		if(!dEFs.isEmpty()) {
			ht.deleteAll(dEFs);
		}
	}

	/**
	 * Treats null, blank and the text "null" in any case as empty, so " NULL " gives false.
	 */
	public static boolean isNotNullOrBlank(Object valueObj) {
		if(valueObj != null) {
			String value = valueObj.toString().trim();
			if(!value.equals("") && !value.toLowerCase().equals("null")) {
				 return true;
			}
		}
		return false;
	}

	/**
	 * The default Transformer copies the DOM unchanged and serializes it with a UTF-8 encoding
	 * declaration.
	 */
	public static String domToString(Node doc) throws Exception {
        StringWriter sw = new StringWriter();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

	public static boolean isMSSQL() {
		// Looks up the "dataSource" bean and opens a connection on each call; if the type cannot
		// be read, the fallback "mysql" makes this return false.
		DataSource dataSource = (DataSource) AppContext.getApplicationContext().getBean("dataSource");
		return Util.getDatabaseType(dataSource, "mysql").toLowerCase().contains("microsoft sql server");
	}
	
	public static String getHTMLToPlainText(String html) {
		// Null or empty input, and a parse IOException, give null; otherwise HtmlToText extracts
		// the text.
		if(html != null && !html.isEmpty()) {
			StringReader stringReader=new StringReader(html);
			HtmlToText htmlToText = new HtmlToText();
			try {
				htmlToText.parse(stringReader);
			} catch (IOException e) {
				return null;
			}
			stringReader.close();
			return htmlToText.getText();
		}

		return null;
	}
    /**
     * Subprojects show their name prefixed with the first ":"-separated part of their project key,
     * for example key "ABC:SUB" and name "Mobile" give "ABC -> Mobile"; roots keep their plain
     * name.
     */
    public static List<Map<String, Object>> getProjectViewDomainHashMap(Collection<Project> objs) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (objs != null) {
			Map<String, Object> map;
			
			for (Project tam : objs) {
				map = tam.toMap();
				
				if(tam.getParentId() != null) {
					List<String> keyParts = Util.split(tam.getProjectKey(), ":");
					map.put("name", keyParts.get(0)+" -> "+tam.getName());
				}
				
				list.add(map);
			}
			
			return list;
		}
		
		return list;
	}
    
    public static String getLocalAttachmentUrl(String baseUrl, String entityType, Long entityId, Long projectId, Long id){
    	// The base URL is used as given and should end with "/"; for example it yields
    	// "<base>apis/getAttachment.json?entityType=TESTSTEP&entityId=4&projectId=2&attachmentId=9".
    	String bUrl = baseUrl;
    	bUrl += "apis/getAttachment.json?entityType=";
    	bUrl += entityType;
    	bUrl += "&entityId=";
    	bUrl += entityId;
    	bUrl += "&projectId=";
    	bUrl += projectId;
    	bUrl += "&attachmentId=";
    	bUrl += id;
    	
    	return bUrl;
    }
    
    /**
     * Sets "fullUrl" on each attachment map in place and returns the same list. An external "url"
     * is used directly; otherwise an attachment with a documentId gets a local download URL, which
     * needs "id" to be a Long because of the cast.
     */
    public static List<Map> getPDFAttachmentsMap(List<Map> attachmentList, Long projectId, String entityType, Long entityId, HttpServletRequest request){
		String baseUrl = RequestUtil.getAppURL(request);
		String url = "";
		if(attachmentList != null && !attachmentList.isEmpty()){
			for(Map attachment: attachmentList){
				if(attachment.get("url") == null){
					if(Util.getLong(attachment.get("documentId")) != null){
						url = Util.getLocalAttachmentUrl(baseUrl, entityType, entityId, projectId, (Long)attachment.get("id"));
					}
				}else{
					url = (String)attachment.get("url");
				}
				attachment.put("fullUrl", url);
			}
			return attachmentList;
		}else{
			return attachmentList;
		}
	}
    
    /**
     * Rewrites step and test-run-step attachment URLs in place and records their counts as
     * noOfAttachment and trTsNoOfAttachment, both 0 when the lists are missing.
     */
    public static List<Map> getTestStepsWithPDFUrl(List<Map> testSteps, Long projectId, HttpServletRequest request){
		if(testSteps != null && !testSteps.isEmpty()){
			List<Map> attachments, trAttachments;
			for(Map testStep : testSteps){
				attachments = (List)testStep.get("attachments");
				testStep.put("attachments", getPDFAttachmentsMap(attachments, projectId, "TESTSTEP", (Long)testStep.get("id"), request));
				int cnt = 0;
				if(attachments != null){
					cnt = attachments.size();
				}
				testStep.put("noOfAttachment", cnt);
				int trCnt = 0;
	    		trAttachments = (List)testStep.get("testRunTestStepAttachments");
	    		if(trAttachments != null){
	    			trCnt = trAttachments.size();
	    			testStep.put("testRunTestStepAttachments", getPDFAttachmentsMap(trAttachments, projectId, "TESTRUN_TESTSTEP", (Long)testStep.get("testRunTestStepId"), request));
	    		}
	    		testStep.put("trTsNoOfAttachment", trCnt);
			}		
			return testSteps;
		}else{
			return testSteps;
		}
	}
	
    /**
     * Wraps non-empty text in a small HTML page with a fixed body font style; null and "" are
     * returned unchanged.
     */
    public static String wrapWithFontSize(String string){
		String bodyRule = "<html><head><style> body { font-family:Roboto-Regular; font-size: 7px; color:#535353; } </style></head>";        
        if(string != null && !string.isEmpty()) {
			return bodyRule+"<body><div>"+string+"</div></body></html>";
        }
        
        return string;
	}
    
    /**
     * Sends an HTML mail through the injected mailSender from its default sender; a null address
     * sends nothing.
     */
    public void sendEmail(String email, String subject, String msg) throws Exception {

		
		if(email!=null){
			MimeMessage message = mailSender.createMimeMessage();
			MimeMessageHelper helper;
            helper = new MimeMessageHelper(message);
			
			helper.setFrom(mailSender.getDefaultFrom());
			helper.setTo(email);
            // true marks the body as HTML, matching the HTML bodies built by the email helpers
            // above.
            helper.setText(msg, true);
            // The subject bytes from the default charset are decoded again as UTF-8, which leaves
            // ASCII subjects unchanged.
            helper.setSubject(new String(subject.getBytes(), "UTF-8"));
			mailSender.send(message);
		}
	}
    
}
