/*
 * Collects change events on requirements and test cases, plus test-run status changes, and turns
 * them into notification emails on a background daemon thread. Callers reach the one registered
 * instance through the servlet-context attribute "mailUtility" using the static helpers, which add
 * events to two synchronized queues only while the service is running. Every five minutes the
 * worker drains the queues. It groups consecutive change items of one change group, checks the
 * configured event flags, builds a context map of action, details and field changes, and mails the
 * project manager with copies to related users. init must run first; it loads the flags and starts
 * or stops the thread.
 */
package com.bravevex.rmsis.util;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.MailSender;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ChangeItemManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.service.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * The class is the worker thread itself. A Java thread can be started only once, so after it
 * terminates the service continues through a new instance created by restart.
 */
public class MailUtility extends Thread {

	protected  final Log log = LogFactory.getLog(getClass());
	
	MailSender mailSender;
	VelocityEngine velocityEngine;
	ServletContext servletContext;	
	ProjectManager projectManager;
	UserManager userManager;	
	RequirementManager requirementManager;
	EntityTypeManager entityTypeManager;
	ChangeGroupManager changeGroupManager;
	ConfigManager configManager;
	TestCaseManager testCaseManager;
	TestCaseStatusManager testCaseStatusManager;
	TestCycleTestCaseManager testCycleTestCaseManager;
	EntityLinkManager entityLinkManager;
	ChangeItemManager changeItemManager;
	/**
	 * Both values are read in the constructor and read again at the start of every batch in
	 * processChangeItems, so configuration changes reach later mails.
	 */
	TimeTracking timeTracking;
	/**
	 * Starts with a space so it can be appended straight after a value: the string "5" becomes "5
	 * " followed by the configured size unit.
	 */
	String sizeUnit;
	
	/**
	 * Producer threads append through addChangeItem(s) and only the worker removes items. Because
	 * nothing else removes, the head the worker reads with get(0) is still the head when it calls
	 * remove(0).
	 */
	List<ChangeItem> cis = Collections.synchronizedList(new ArrayList<ChangeItem>());
	/**
	 * Status-change logs from test runs, queued by addMailTestCaseStatusLog and drained one at a
	 * time by the worker.
	 */
	List<TestCycleTestCaseLog> tctcls = Collections.synchronizedList(new ArrayList<TestCycleTestCaseLog>());

	/**
	 * Maps entity type id to type name, loaded in dbInit. processChangeItems uses it to route a
	 * change group to the requirement or test case path by the names "REQUIREMENT" and "TESTCASE".
	 */
	Map<Long, String> entityTypeMap = null;
	
	/**
	 * Requirement fields whose update produces a plain old-to-new change row in
	 * processSingleRequirementChangeItem. Custom fields are accepted separately.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	List simpleRequirementFieldList = Arrays.asList(new String[]{"REQ_TEXT", "REQ_DESCRIPTION", "REQ_EFFORT", "REQ_ACTUAL_EFFORT", "REQ_REMAINING_EFFORT", "RELEASE", "REQ_PRIORITY", "REQ_CRITICALITY", "REQ_TECHNICAL_RISK", "REQ_STATUS", "REQ_FEASIBILITY", "REQ_ASSIGNEE"});
	
	/**
	 * Test case fields that produce a plain old-to-new change row in
	 * processSingleTestCaseChangeItem.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	List simpleTestCaseFieldList = Arrays.asList(new String[]{"TC_NAME", "TC_DESCRIPTION", "TC_EXTERNAL_ID" });
	
	/**
	 * Starts true, so nothing is queued before checkAndConfigure clears it. It is volatile so the
	 * worker sees writes from stopService and checkAndConfigure made on other threads.
	 */
	volatile boolean stop = true;
	
	/**
	 * The four flags are copied from configuration in dbInit. canSendMail gates each batch on
	 * them, and when all four are false checkAndConfigure stops the service.
	 */
	boolean isRequirementStateChangeEvents = false;
    boolean isRequirementAttributeChangeEvents = false;
    boolean isTestCaseStateChangeEvents = false;
    boolean isTestCaseAttributeChangeEvents = false;
    
    /**
     * Stays null until the worker tests the mail connection once at start-up. The static
     * isValidMailConnection treats null as valid, while addChangeItem(s) queue only when it is
     * explicitly true.
     */
    Boolean isValidMailConnection = null;
		
	/**
	 * Only stores the collaborators and reads time tracking and the size unit. The thread is not
	 * started here; init and checkAndConfigure do that.
	 */
	public MailUtility(MailSender mailSender, VelocityEngine velocityEngine, ServletContext servletContext,	ProjectManager projectManager, UserManager userManager, RequirementManager requirementManager, 
			EntityTypeManager entityTypeManager, ChangeGroupManager changeGroupManager, ConfigManager configManager, TestCaseManager testCaseManager, 
			TestCaseStatusManager testCaseStatusManager, TestCycleTestCaseManager testCycleTestCaseManager, EntityLinkManager entityLinkManager,
			ChangeItemManager changeItemManager) throws RMsisException {
		this.mailSender = mailSender;
		this.velocityEngine = velocityEngine;
		this.servletContext = servletContext;
		this.projectManager = projectManager;
		this.userManager = userManager;
		this.requirementManager = requirementManager;
		this.entityTypeManager = entityTypeManager;
		this.changeGroupManager = changeGroupManager;
		this.configManager = configManager;
		this.testCaseManager = testCaseManager;
		this.testCaseStatusManager = testCaseStatusManager;		
		this.testCycleTestCaseManager = testCycleTestCaseManager;	
		this.entityLinkManager = entityLinkManager;
		timeTracking = configManager.getTimeTracking();
		sizeUnit = new StringBuilder(" ").append(configManager.getRequirementSizeUnit()).toString();
		this.changeItemManager = changeItemManager;
	}
		
	/**
	 * Returns the instance published by init, or null when there is no context or no registered
	 * instance. Every static helper below then does nothing.
	 */
	public static MailUtility get(ServletContext context) {
		if(context != null && context.getAttribute("mailUtility") != null) {
			return (MailUtility) context.getAttribute("mailUtility");
		}
		
		return null;
	}
	
	/**
	 * Lets code that holds only the servlet context queue a change without knowing whether mail is
	 * configured; it is a no-op when no instance is registered.
	 */
	public static void addMailChangeItem(ServletContext context, ChangeItem ci) {
		MailUtility utility = get(context);
		if(utility != null) {
			utility.addChangeItem(ci);
		}
	}
	
	public static void addMailChangeItems(ServletContext context, List<ChangeItem> cis) {
		MailUtility utility = get(context);
		if(utility != null) {
			utility.addChangeItems(cis);
		}
	}
	
	/**
	 * Unlike change items, status logs are queued whenever the service is running, without waiting
	 * for a successful connection test.
	 */
	public static void addMailTestCaseStatusLog(ServletContext context, TestCycleTestCaseLog tctcl) {
		MailUtility utility = get(context);
		if(utility != null && !utility.stop) {
			utility.tctcls.add(tctcl);
		}
	}
	
	public static void checkAndConfigure(ServletContext context) throws RMsisException {		
		MailUtility utility = get(context);
		if(utility != null) {
			utility.checkAndConfigure();
		}
	}
	
	/**
	 * Answers true before the worker has tested the connection, so a service that has not yet
	 * tested counts as usable. It answers false only on a failed test or when no instance is
	 * registered.
	 */
	public static boolean isValidMailConnection(ServletContext context) {
		MailUtility utility = get(context);
		if(utility != null) {
			if(utility.isValidMailConnection == null) {
				return true;
			}
			
			return utility.isValidMailConnection;
		}
		
		return false;
	}
	
	/**
	 * Configuration runs before the instance is published, so the flags and state are set when the
	 * static helpers first find it. Publishing replaces any instance already stored under
	 * "mailUtility".
	 */
	public void init() throws RMsisException {
		checkAndConfigure();
		servletContext.setAttribute("mailUtility", this);
	}
	
	/**
	 * A terminated thread cannot be restarted, so a fresh instance with the same collaborators is
	 * built. Its init starts it when events are enabled and replaces this instance in the servlet
	 * context.
	 */
	public void restart() throws RMsisException {
		MailUtility utility = new MailUtility(mailSender, velocityEngine, servletContext, projectManager, userManager, 
				requirementManager, entityTypeManager, changeGroupManager, configManager, testCaseManager, 
				testCaseStatusManager, testCycleTestCaseManager, entityLinkManager, changeItemManager);
		// Marked as a daemon so the mail thread does not keep the JVM alive on shutdown.
		utility.setDaemon(true);
		utility.init();
	}
	
	/**
	 * The nested try blocks separate two failures. If the flags cannot be read, the entity map is
	 * still loaded and the flags keep their previous values. If the map cannot be loaded, the
	 * flags are not read again at all.
	 */
	private void dbInit() {
		try {
			entityTypeMap = entityTypeManager.getIdNameHash();
			try {
				isRequirementStateChangeEvents = configManager.isRequirementStateChangeEvents();
				isRequirementAttributeChangeEvents = configManager.isRequirementAttributeChangeEvents();
				isTestCaseStateChangeEvents = configManager.isTestCaseStateChangeEvents();
				isTestCaseAttributeChangeEvents = configManager.isTestCaseAttributeChangeEvents();
			}catch(Exception e) {
				this.log.error(this.msg(e.getMessage()), e);
			}
		}catch(Exception e) {
			this.log.error(e.getMessage());
		}
	}
	
	/**
	 * Reloads configuration and sets the thread to match it. For example, a NEW thread is started,
	 * a TERMINATED one is replaced through restart, and a thread that is still sleeping or running
	 * after stopService has its stop flag cleared so its loop carries on.
	 */
	public void checkAndConfigure() throws RMsisException {
		
		dbInit();
		
		// All four event kinds are switched off, so nothing would ever pass canSendMail and the
		// worker is asked to finish.
		if(!isRequirementStateChangeEvents && !isRequirementAttributeChangeEvents && !isTestCaseStateChangeEvents && !isTestCaseAttributeChangeEvents) {
			this.stopService(); 
		}else if(stop) {
			State state = this.getState();
			
			if(state.equals(State.NEW)) {
				stop = false;
				start();
			}else if(state.equals(State.TERMINATED)) {
				restart();
			}else {
				stop = false;
			}
		}
	}

	/**
	 * Tests the mail connection once, then loops while stop is false: it flushes change items
	 * group by group, then status logs, then sleeps.
	 */
	@Override
	public void run() {
		if(!stop) {
			log.debug(msg("Starting Mail Service ... "));
			if(this.isValidMailConnection == null) {
				// Until this assignment finishes, addChangeItem and addChangeItems drop incoming
				// items, because they require an explicit true.
				this.isValidMailConnection = Util.testMailConnection(this.mailSender); 
			}
		}else {
			log.debug(msg("Mail notifications disabled"));
		}
		
		// Kept across passes so the grouping in the inner loop can tell when the change group id
		// changes between consecutive items.
		Long lastCGId = null;
		List<ChangeItem> pcis = new ArrayList<ChangeItem>();
		
		try {
			while(!stop) {
				// collect consecutive change items of one change group and process them together
				while(!cis.isEmpty()) {
					ChangeItem ci = cis.get(0);
					
					// Example with queue [A1, A2, B1]. A1 is added because pcis is empty, and A2
					// is added because its group matches. B1 differs while pcis holds items, so
					// [A1, A2] is processed and cleared without removing B1. The next iteration
					// then adds B1.
					if(!ci.getChangeGroupId().equals(lastCGId) && !pcis.isEmpty()) {
						processChangeItems(pcis);
						pcis.clear();
					}else {
						pcis.add(ci);
						cis.remove(0);	
						lastCGId = ci.getChangeGroupId();
					}
				}

				// Flushes the last group left in pcis once the queue is empty, so a group is never
				// held back until the next wake-up.
				if(!pcis.isEmpty()) {
					processChangeItems(pcis);
					pcis.clear();
				}
				
				// Each log is removed only after it is processed. processTestCycleTestCaseLog
				// catches its own exceptions, so one bad log does not stop the others.
				while(!tctcls.isEmpty()) {
					processTestCycleTestCaseLog(tctcls.get(0));					
					tctcls.remove(0);
				}

				// 300000 ms is five minutes. Events queued meanwhile wait for the next pass, and a
				// stop request takes effect only after the sleep ends.
				Thread.sleep(300000);
			}
		}catch(InterruptedException ie) {
			log.error(msg(ie.getMessage()), ie);
		}catch(Exception e) {
			log.error(msg(e.getMessage()), e);
		}
	
		log.debug(msg("Stopping Mail Service ... "));
	}

	private String msg(String msg) {
		return new StringBuilder("RMsis Mail Service: ").append(msg).toString();
	}
	
	/**
	 * Decides per batch from the first item and the batch size. A single CREATE or status change
	 * needs the state-change flag, any other single change needs the attribute-change flag, and a
	 * batch of two or more needs the attribute-change flag. Other entity types always return
	 * false.
	 */
	private boolean canSendMail(List<ChangeItem> pcis, ChangeItem firstCI, String entityType) {
		boolean sendMail = false;
		
		if(entityType.equals("REQUIREMENT")) {
			String fieldName = firstCI.getFieldName();
			String operation = firstCI.getOperation();
			
			// Example: a single requirement item with operation "UPDATE" on "REQ_TEXT" fails this
			// test because it is neither CREATE nor a status change. It passes the next test only
			// if attribute-change events are enabled.
			if(pcis.size() == 1 && isRequirementStateChangeEvents && (operation.equals("CREATE") || (fieldName != null && fieldName.equals("REQ_STATUS")))) {
				sendMail = true;
			}else if(pcis.size() == 1 && isRequirementAttributeChangeEvents && !operation.equals("CREATE") && (fieldName == null || !fieldName.equals("REQ_STATUS"))) {
				sendMail = true;
			}else if(isRequirementAttributeChangeEvents && pcis.size() > 1) {
				sendMail = true;
			}
		}else if(entityType.equals("TESTCASE")) {
			String fieldName = firstCI.getFieldName();
			String operation = firstCI.getOperation();
				
			if(pcis.size() == 1 && isTestCaseStateChangeEvents && (operation.equals("CREATE") || (fieldName != null && fieldName.equals("TC_STATUS")))) {
				sendMail = true;
			}else if(pcis.size() == 1 && isTestCaseAttributeChangeEvents && !operation.equals("CREATE") && (fieldName == null || !fieldName.equals("TC_STATUS"))) {
				sendMail = true;
			}else if(isTestCaseAttributeChangeEvents && pcis.size() > 1) {
				sendMail = true;
			}
		}
		
		return sendMail;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	private void processSingleRequirementChangeItem(Project project, Requirement req, User user, ChangeGroup cg, ChangeItem ci, Map contextData) throws RMsisException {
		String action = "updated";
		String fieldName = ci.getFieldName();
		String operation = ci.getOperation();
		Map<String, String> changeMap = new HashMap<String, String>();
		LinkedHashMap<String, String> details = new LinkedHashMap<String, String>();
		
		List<Map<String, String>> changes = new ArrayList<Map<String, String>>();
						
		boolean addDetails = false;
		boolean addChangeMap = false;
		boolean sendMail = true;
		boolean isCustomField = false;
		// A field counts as custom when FieldName.get returns the name unchanged, meaning no
		// display name is mapped for it.
		if(fieldName != null) {
			isCustomField = FieldName.get(fieldName).equals(fieldName);
		}
		String oldString;
		String newString;
		
		// A text change replaces the summary with the new text, so the mail shows the
		// requirement's new title.
		if (fieldName != null && fieldName.equals("REQ_TEXT") && ci.getNewString() != null) {
			contextData.put("summary", ci.getNewString());
		}
	
		if (operation.equals("CREATE")) {
			action = "created";
			details.put("Project", project.getName());
			// The angle brackets are entity-escaped so that the HTML body shows "name <email>"
			// literally.
			details.put("Reporter", new StringBuilder(String.valueOf(Util.getUserName(user))).append(" &lt;").append(user.getEmail()).append("&gt;").toString());
			details.put("Created On", Util.getFormattedDate(req.getCreatedAt(), "dd MMM yyyy HH:mm a"));
		}else if(operation.equals("LINK")||operation.equals("UNLINK")){
			// Comments send the comment text as the description and add no change rows or details.
			if(fieldName != null && fieldName.equals("COMMENT")) {
				action = "commented on";
				contextData.put("description", ci.getNewString());
			}else {
				addDetails = true;
				addChangeMap = true;
				
				if (fieldName != null && fieldName.equals("ATTACHMENT")) {
					if (operation.equals("LINK")) {
						action = "linked a document with";
					} else {
						action = "removed a document from";
					}
				}else if(fieldName != null && fieldName.equals("CATEGORY")) {
					if (operation.equals("LINK")) {
						action = "linked a category with";
					} else {
						action = "unlinked a category from";
					}
				} else if (fieldName != null && fieldName.equals("ARTIFACT")) {
					// The change row is built here instead of by the generic old/new copy below.
					// The row reads value and string, for example "42 : name", and fills only the
					// side that changed.
					addChangeMap = false;
					changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
					if (operation.equals("LINK")) {
						action = "linked an artifact with";
						changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());									
					} else {
						action = "unlinked an artifact from";
						changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getOldValue())).append(" : ").append(ci.getOldString()).toString());
					}	
				} else if (fieldName != null && fieldName.equals("TESTCASE")) {
					addChangeMap = false;
					changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
					if (operation.equals("LINK")) {
						action = "linked a testcase with";
						changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());									
					} else {
						action = "unlinked a testcase from";
						changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getOldValue())).append(" : ").append(ci.getOldString()).toString());
					}
				} else if((fieldName != null && fieldName.equals("REQUIREMENT_USER_SOURCE")) || (fieldName != null && fieldName.equals("REQUIREMENTSOURCE"))) {
					if (operation.equals("LINK")) {
						action = new StringBuilder("linked an ").append(FieldName.get(fieldName)).append(" with").toString();
					} else {
						action = new StringBuilder("unlinked an ").append(FieldName.get(fieldName)).append(" from").toString();
					}
				} else if(isCustomField) {
					if (operation.equals("LINK")) {
						action = new StringBuilder("linked ").append(fieldName).append(" with").toString();
					} else {
						action = new StringBuilder("unlinked ").append(fieldName).append(" from").toString();
					}
				} else {
					// Link operations on any other field are ignored, so no mail is sent.
					sendMail = false;
				}
			}		
		}else if(operation.equals("DELETE")) {
			action = "deleted";
			details.put("Project", project.getName());
			details.put("Deleted On", Util.getFormattedDate(cg.getCreatedAt(), "dd MMM yyyy HH:mm a"));
		}else {
			if (fieldName != null) {				
				changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
				
				// Stored effort strings are converted by timeTracking.getEffortValue and given the
				// " man " effort-unit suffix. A null side stays null and is shown as "----" in the
				// text body.
				if (fieldName.equals("REQ_EFFORT") || fieldName.equals("REQ_ACTUAL_EFFORT") || fieldName.equals("REQ_REMAINING_EFFORT")) {
					String effortUnit = new StringBuilder(" man ").append(timeTracking.getRMsisEffortUnit()).toString();							
					oldString = ci.getOldString();
					newString = ci.getNewString();
					
					if(oldString != null) {
						oldString =  new StringBuilder(String.valueOf(timeTracking.getEffortValue(Util.getDouble(oldString)))).append(effortUnit).toString();
					}
					
					if(newString != null) {
						newString =  new StringBuilder(String.valueOf(timeTracking.getEffortValue(Util.getDouble(newString)))).append(effortUnit).toString();
					}		
					changeMap.put("oldString", oldString);
					changeMap.put("newString", newString);
				} else if (fieldName.equals("REQ_SIZE")) {								
					changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getOldString())).append(sizeUnit).toString());
					changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewString())).append(sizeUnit).toString());						
				}else if(fieldName.equals("REQ_DEPENDENCY")) {
					addDetails = true;
					addChangeMap = false;
					
					// DEPENDENCY_ADD fills the "to" column. Every other operation on this field is
					// treated as a removal and fills the "from" column.
					if (operation.equals("DEPENDENCY_ADD")) {
						action = "added a dependency in";
						changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					} else {
						action = "removed a dependency from";
						changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					}
				}else if(fieldName.equals("REQ_DEPENDENT")) {
					addDetails = true;
					addChangeMap = false;
					
					changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
					
					if (operation.equals("DEPENDENT_ADD")) {
						action = "added a dependent in";
						changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					} else {
						action = "removed a dependent from";
						changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					}
				}else if(simpleRequirementFieldList.contains(fieldName) || isCustomField) {
					addChangeMap = true;
				}else {
					if(log.isDebugEnabled())log.debug(msg("Ignoring mail for this operation : " + operation));
					sendMail = false;
				}
			}else { 
				sendMail = false;
			}
		}

		if(sendMail) {
			// Updates and link or dependency changes get project and update-time details. CREATE
			// and DELETE have already added their own details above.
			if(action.equals("updated") || addDetails) {
				details.put("Project", project.getName());
				details.put("Updated On", Util.getFormattedDate(cg.getCreatedAt(), "dd MMM yyyy HH:mm a"));
			}
			contextData.put("action", action);
			if(!details.isEmpty()) {
				contextData.put("detailMap", details);
			}
			
			// Overwrites the field label set earlier with raw old and new strings, so any
			// formatting applied earlier does not survive when this flag is set.
			if(addChangeMap) {
				changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
				changeMap.put("oldString", ci.getOldString());
				changeMap.put("newString", ci.getNewString());
			}						

			// An empty change map, as for CREATE, DELETE or a comment, leaves "changes" out, so
			// both bodies skip the change section.
			if(!changeMap.isEmpty()) {
				changes.add(changeMap);
				contextData.put("changes", changes);
			}
			sendRequirementMail(req, project, contextData, user);
		}else {
			if(log.isDebugEnabled())log.debug(msg("Ignoring mail for this operation : " + operation));
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	private void processSingleRequirementMultiChangeItem(Project project, Requirement req, User user, ChangeGroup cg, List<ChangeItem> cis, Map contextData) {
		LinkedHashMap<String, String> details = new LinkedHashMap<String, String>();		
		details.put("Project", project.getName());
		details.put("Updated On", Util.getFormattedDate(cg.getCreatedAt(), "dd MMM yyyy HH:mm a"));
		contextData.put("detailMap", details);
		
		String effortUnit = new StringBuilder(" man ").append(timeTracking.getRMsisEffortUnit()).toString();				
		List<Map<String, String>> changes = new ArrayList<Map<String, String>>();		
		Map<String, String> changeMap;
		
		for(ChangeItem ci: cis) {
			changeMap = new HashMap<String, String>();
			String suffix = "";
			
			if("REQ_EFFORT".equals(ci.getFieldName()) || "REQ_ACTUAL_EFFORT".equals(ci.getFieldName()) || "REQ_REMAINING_EFFORT".equals(ci.getFieldName())) {
				suffix = effortUnit;
			}else if("REQ_SIZE".equals(ci.getFieldName())) {
				suffix = sizeUnit;
			}
			
			changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(ci.getFieldName())));
			if(ci.getOldString() != null) {
				changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getOldString())).append(suffix).toString());
			}
			if(ci.getNewString() != null) {
				changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewString())).append(suffix).toString());
			}
			
			changes.add(changeMap);
		}
		contextData.put("changes", changes);
		contextData.put("action", "updated");				
				
		sendRequirementMail(req, project, contextData, user);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void sendRequirementMail(Requirement req, Project project, Map contextData, User user) {
		if(log.isDebugEnabled())log.debug(msg("Sending Mail Notification"));
		
		String reqKey = Util.getFullRequirementKey(req);
		String action = contextData.get("user") + " " + contextData.get("action") + " Requirement " + reqKey;
		contextData.put("actionLine", action);
		
		String subject = new StringBuilder("[RMsis] ").append(reqKey).append(" - ").append(req.getText()).toString();				
		String email = projectManager.getManagerEmail(project.getId());
		Set<String> ccs = null;
		
		if (req.getAssigneeId() != null) {
			User assignee = userManager.get(req.getAssigneeId());
			ccs = new HashSet<String>();
			ccs.add(assignee.getEmail());
		}

		// sendMail removes the manager's address from the cc set, so an assignee who is also the
		// manager receives one copy.
		sendMail(user, email, ccs, subject, "/entity.vm", contextData);		
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	private void processSingleTestCaseChangeItem(Project project, TestCase tc, User user, ChangeGroup cg, ChangeItem ci, Map contextData) {
		String action = "updated";
		String fieldName = ci.getFieldName();
		String operation = ci.getOperation();
		Map<String, String> changeMap = new HashMap<String, String>();
		LinkedHashMap<String, String> details = new LinkedHashMap<String, String>();
		
		List<Map<String, String>> changes = new ArrayList<Map<String, String>>();
						
		boolean addDetails = false;
		boolean addChangeMap = false;
		boolean sendMail = true;
		boolean isCustomField = false;
		if(fieldName != null) {
			// As for requirements, a name that FieldName.get returns unchanged marks a custom
			// field.
			isCustomField = FieldName.get(fieldName).equals(fieldName);
		}
		
		// A name change makes the new name the mail summary instead of the stored one.
		if (fieldName != null && fieldName.equals("TC_NAME") && ci.getNewString() != null) {
			contextData.put("summary", ci.getNewString());
		}
	
		if (operation.equals("CREATE")) {
			action = "created";
			details.put("Project", project.getName());
			details.put("Reporter", new StringBuilder(String.valueOf(Util.getUserName(user))).append(" &lt;").append(user.getEmail()).append("&gt;").toString());
			details.put("Created On", Util.getFormattedDate(tc.getCreatedAt(), "dd MMM yyyy HH:mm a"));
		}else if(operation.equals("LINK")||operation.equals("UNLINK")){	
			// Link changes always request the project and update-time details. Unless a branch
			// below clears it, they also request the generic old/new row.
			addDetails = true;
			addChangeMap = true;
			
			if (fieldName != null && fieldName.equals("ATTACHMENT")) {
				if (operation.equals("LINK")) {
					action = "linked a document with";
				} else {
					action = "removed a document from";
				}
			}else if(fieldName != null && fieldName.equals("TESTCASECATEGORY")) {
				if (operation.equals("LINK")) {
					action = "linked a category with";
				} else {
					action = "unlinked a category from";
				}
			} else if (fieldName != null && fieldName.equals("ARTIFACT")) {
				addChangeMap = false;
				changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
				if (operation.equals("LINK")) {
					action = "linked an artifact with";
					changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());									
				} else {
					action = "unlinked an artifact from";
					changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getOldValue())).append(" : ").append(ci.getOldString()).toString());
				}	
			}else if(isCustomField) {
				if (operation.equals("LINK")) {
					action = new StringBuilder("linked ").append(fieldName).append(" with").toString();
				} else {
					action = new StringBuilder("unlinked ").append(fieldName).append(" from").toString();
				}
			}else{ 
				sendMail = false;
			}
		}else if(operation.equals("DELETE")) {
			action = "deleted";
			details.put("Project", project.getName());
			details.put("Deleted On", Util.getFormattedDate(cg.getCreatedAt(), "dd MMM yyyy HH:mm a"));
		}else {
			if (fieldName != null) {				
				changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
				
				if(fieldName.equals("TC_DEPENDS_ON")) {
					addDetails = true;
					addChangeMap = false;
					
					// DEPENDENCY_ADD fills the "to" column. Any other operation on this field
					// fills the "from" column.
					if (operation.equals("DEPENDENCY_ADD")) {
						action = "added a dependency in";
						changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					} else {
						action = "removed a dependency from";
						changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					}
				}else if(fieldName.equals("TC_DEPENDENT_OF")) {
					addDetails = true;
					addChangeMap = false;					
					
					if (operation.equals("DEPENDENT_ADD")) {
						action = "added a dependent in";
						changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					} else {
						action = "removed a dependent from";
						changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getNewValue())).append(" : ").append(ci.getNewString()).toString());
					}
				}else if(simpleTestCaseFieldList.contains(fieldName) || isCustomField) {
					addChangeMap = true;
				}else {
					if(this.log.isDebugEnabled()) this.log.debug(msg("Ignoring mail for this operation : " + operation));
					sendMail = false;
				}
			}else { 
				if(this.log.isDebugEnabled()) this.log.debug(msg("Ignoring mail for this operation : " + operation));
				sendMail = false;
			}
		}

		if(sendMail) {
			// Same rule as for requirements: updates and detail-requesting branches get project
			// and update-time rows.
			if(action.equals("updated") || addDetails) {
				details.put("Project", project.getName());
				details.put("Updated On", Util.getFormattedDate(cg.getCreatedAt(), "dd MMM yyyy HH:mm a"));
			}
			contextData.put("action", action);
			if(!details.isEmpty()) {
				contextData.put("detailMap", details);
			}
			
			if(addChangeMap) {
				changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(fieldName)));
				changeMap.put("oldString", ci.getOldString());
				changeMap.put("newString", ci.getNewString());
			}						

			if(!changeMap.isEmpty()) {
				changes.add(changeMap);
				contextData.put("changes", changes);
			}
			sendTestCaseMail(tc, project, contextData, user);
		}		
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	private void processSingleTestCaseMultiChangeItem(Project project, TestCase tc, User user, ChangeGroup cg, List<ChangeItem> cis, Map contextData) {
		LinkedHashMap<String, String> details = new LinkedHashMap<String, String>();		
		details.put("Project", project.getName());
		details.put("Updated On", Util.getFormattedDate(cg.getCreatedAt(), "dd MMM yyyy HH:mm a"));
		contextData.put("detailMap", details);
				
		List<Map<String, String>> changes = new ArrayList<Map<String, String>>();		
		Map<String, String> changeMap;
		
		for(ChangeItem ci: cis) {
			changeMap = new HashMap<String, String>();
			String suffix = "";			
			
			changeMap.put("fieldName", Util.ucFirstChunks(FieldName.get(ci.getFieldName())));
			if(ci.getOldString() != null) {
				changeMap.put("oldString", new StringBuilder(String.valueOf(ci.getOldString())).append(suffix).toString());
			}
			if(ci.getNewString() != null) {
				changeMap.put("newString", new StringBuilder(String.valueOf(ci.getNewString())).append(suffix).toString());
			}
			
			changes.add(changeMap);
		}
		contextData.put("changes", changes);
		contextData.put("action", "updated");				
				
		sendTestCaseMail(tc, project, contextData, user);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void sendTestCaseMail(TestCase tc, Project project, Map contextData, User user) {
		if(this.log.isDebugEnabled()) this.log.debug(msg("Sending Mail Notification"));
		
		String testCaseKey = Util.getFullTestCaseKey(tc);
		String action = contextData.get("user") + " " + contextData.get("action") + " TestCase " + testCaseKey;
		contextData.put("actionLine", action);
		
		String subject = new StringBuilder("[RMsis] ").append(testCaseKey).append(" - ").append(tc.getSummary()).toString();				
		String email = projectManager.getManagerEmail(project.getId());
		Set<String> ccs = new HashSet<String>();
		
		List<User> users = userManager.getUsersByProjectIdAndRole(project.getId(), RoleConstants.TEST_MANAGER);
		if (!users.isEmpty()) {
			for(User user1: users) {
				ccs.add(user1.getEmail());
			}
		}
		
		if(tc.getCreatorId() != null) {
			User creator = userManager.get(tc.getCreatorId());
			if(creator != null) {
				ccs.add(creator.getEmail());
			}
		}
		
		ccs.remove(email);
		
		if(ccs.isEmpty()) {
			ccs = null;
		}
		
		sendMail(user, email, ccs, subject, "/entity.vm", contextData);		
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void processTestCycleTestCaseLog(TestCycleTestCaseLog tctcl) {
		if(this.log.isDebugEnabled()) this.log.debug(msg("Processing change item to send mail notifications."));
		
		if(isTestCaseStateChangeEvents) {
			try{
				User user = userManager.get(tctcl.getUserId());
				TestCaseStatus ptcs = null;
				TestCaseStatus ntcs = null;
				if(tctcl.getPreviousTestCaseStatusId() != null) {
					ptcs = testCaseStatusManager.get(tctcl.getPreviousTestCaseStatusId());				
				}
				
				if(tctcl.getNextTestCaseStatusId() != null) {
					ntcs = testCaseStatusManager.get(tctcl.getNextTestCaseStatusId());				
				}
				
				// The second argument is passed to the manager lookup; the test cycle and test
				// case are read from the result.
				TestCycleTestCase tctc = testCycleTestCaseManager.get(tctcl.getTestCycleTestCaseId(), true);
				
				TestCycle testRun = tctc.getTestCycle();
				TestCase tc = tctc.getTestCase();
				Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(testRun.getId(), "PROJECT", "TESTRUN");
				Project project = projectManager.get(projectId);
				
				Map<String, Object> contextData = new HashMap<String, Object>();
				contextData.put("user", Util.getUserName(user));
				contextData.put("testCaseKey", Util.getFullTestCaseKey(tc));
				contextData.put("summary", tc.getSummary());
				
				contextData.put("action", "updated status of");
				
				// A plain HashMap is used here, so the order of the three detail lines in the text
				// body is not fixed, unlike the LinkedHashMap used for change items.
				Map<String, String> details = new HashMap<String, String>();		
				details.put("Project", project.getName());
				details.put("Test Run", testRun.getName());
				details.put("Updated On", Util.getFormattedDate(tctcl.getUpdatedAt(), "dd MMM yyyy HH:mm a"));
				contextData.put("detailMap", details);
				
				List<Map<String, String>> changes = new ArrayList<Map<String, String>>();	
				Map<String, String> changeMap = new HashMap<String, String>();
				changeMap.put("fieldName", "Status");
				if(ptcs != null) changeMap.put("oldString", ptcs.getName());
				if(ntcs != null) changeMap.put("newString", ntcs.getName());
				
				changes.add(changeMap);
				contextData.put("changes", changes);
				
				sendTestCaseMail(tc, project, contextData, user);
			}catch(Exception e) {
				log.error(msg(e.getMessage()), e);
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void processChangeItems(List<ChangeItem> pcis) throws RMsisException {
		try {
			if(this.log.isDebugEnabled()) this.log.debug(msg("Processing change items to send mail notifications."));
			
			ChangeItem firstCI = pcis.get(0);		
			ChangeGroup cg = null;		
			// Read again for every batch so effort-unit and size-unit changes apply without
			// restarting the service.
			timeTracking = configManager.getTimeTracking();
			sizeUnit = new StringBuilder(" ").append(configManager.getRequirementSizeUnit()).toString();
			
			// on failure wait and try once more
			try {
				cg = changeGroupManager.get(firstCI.getChangeGroupId());
			}catch(Exception e) {
				// Waits 50000 ms (50 seconds) before the single retry. A second failure goes to
				// the outer catch and the batch is dropped.
				Thread.sleep(50000);
				cg = changeGroupManager.get(firstCI.getChangeGroupId());
			}
			 
			String entityType = entityTypeMap.get(cg.getEntityTypeId());
			
			if(entityType != null) {
				if (canSendMail(pcis, firstCI, entityType)) {
					if (entityType.equals("REQUIREMENT")) {
						Map<String, String> contextData = new HashMap<String, String>();
						
						Requirement req = requirementManager.get(cg.getEntityId());
						User user = userManager.get(cg.getUserId());
						// The requirement path takes the project from the requirement, while the
						// test case path takes it from the change group.
						Project project = projectManager.get(req.getProjectId());		
						
						contextData.put("user", Util.getUserName(user));
						contextData.put("requirementKey", Util.getFullRequirementKey(req));
						contextData.put("summary", req.getText());
						
						if (pcis.size() == 1) {
							processSingleRequirementChangeItem(project, req, user, cg, firstCI, contextData);
						} else {
							processSingleRequirementMultiChangeItem(project, req, user, cg, pcis, contextData);
						}
					}else if(entityType.equals("TESTCASE")) {
						Map<String, String> contextData = new HashMap<String, String>();
						
						TestCase tc = testCaseManager.get(cg.getEntityId());
						User user = userManager.get(cg.getUserId());
						Project project = projectManager.get(cg.getProjectId());		
						
						contextData.put("user", Util.getUserName(user));
						contextData.put("testCaseKey", Util.getFullTestCaseKey(tc));
						contextData.put("summary", tc.getSummary());
						
						if (pcis.size() == 1) {
							processSingleTestCaseChangeItem(project, tc, user, cg, firstCI, contextData);
						} else {
							processSingleTestCaseMultiChangeItem(project, tc, user, cg, pcis, contextData);
						}
					}
				}
			}else {
				log.error(msg("Entity Type is null."));
			}
		}catch(Exception e) {
			log.error(msg(e.getMessage()), e);
		}
	}	
	
	@SuppressWarnings("rawtypes")
	private String getTextMessage(Map contextData) {
		String msg = "RMsis\r\n\r\n";
		msg += new StringBuilder(String.valueOf(contextData.get("actionLine"))).append("\r\n").toString();
		msg += new StringBuilder(String.valueOf(contextData.get("summary"))).append("\r\n\r\n").toString();
		
		Map detailMap = (Map) contextData.get("detailMap");
		if(detailMap != null) {
			Set keys = detailMap.keySet();
			String fieldName;
			
			for(Object key: keys) {
				fieldName = (String)key;
				msg += new StringBuilder(String.valueOf(fieldName)).append(" : ").append(detailMap.get(fieldName)).append("\r\n").toString();
			}
		}
		
		List changes = (List)contextData.get("changes");
		if(changes != null) {
			Map changeMap;
			for(Object change: changes) {
				changeMap = (Map) change;
				msg += new StringBuilder(String.valueOf(changeMap.get("fieldName"))).append(" : ").append("\r\n").toString();
				msg += new StringBuilder("    From : ").toString();
				if(changeMap.get("oldString") != null) {
					msg += new StringBuilder(String.valueOf(changeMap.get("oldString"))).append("\r\n").toString();
				}else {
					msg += "----\r\n";
				}
				
				msg += new StringBuilder("    To : ").toString();
				if(changeMap.get("newString") != null) {
					msg += new StringBuilder(String.valueOf(changeMap.get("newString"))).append("\r\n").toString();
				}else {
					msg += "----\r\n";
				}
			}
		}
		
		if(contextData.get("description") != null) {
			msg += new StringBuilder(String.valueOf(contextData.get("description"))).append("\r\n").toString();
		}
		
		// Fixed footer appended to every text body; the HTML body has its own content from the
		// template.
		msg += "\r\nThis message is automatically generated by RMsis.\r\n" +
				"If you think it was sent incorrectly, please contact your JIRA administrators.\r\n" +
				"For more information on RMsis, see: http://docs.vendor.example/display/rmsis/RMsis+Documentation+-+Latest+Release";
		
		return msg;
	}
	
	
	@SuppressWarnings("rawtypes")
	public void sendMail(User from, String email, Set cc, String subject, String templateFile, Map contextData) {
		try {
			if(email == null || templateFile == null) {
				// A missing recipient or template is raised as an exception but is caught below,
				// so the effect is a logged error and no mail.
				throw new RMsisException(ET.INVALID_ARGS, null);
			}
	
			MimeMessage message = mailSender.createMimeMessage();
			MimeMessageHelper helper = new MimeMessageHelper(message, true, "utf-8");
		    
			
			BodyPart textPart = new MimeBodyPart();
			textPart.addHeader("Content-Disposition", "inline");
		    textPart.setContent(getTextMessage(contextData), "text/plain; charset=utf-8");			    
			
		    
		    BodyPart htmlPart = new MimeBodyPart();
		    htmlPart.addHeader("Content-Disposition", "inline");
	        String htmlContent = VelocityEngineUtils.mergeTemplateIntoString(velocityEngine, templateFile, contextData);
	        htmlPart.setContent(htmlContent, "text/html; charset=utf-8");
	        
	        Multipart ma = new MimeMultipart("alternative");
	        ma.addBodyPart(textPart);	       
	        ma.addBodyPart(htmlPart);
	        
			// The alternative multipart becomes the whole message body.
			message.setContent(ma);
				
			String defaultFrom = mailSender.getDefaultFrom();

			// The configured default sender is preferred. Only without one does the mail appear to
			// come from the acting user, who also receives replies.
			if(defaultFrom != null && !defaultFrom.isEmpty()) {
				helper.setFrom(defaultFrom);
				helper.setReplyTo(defaultFrom);
			}else {
				helper.setFrom(Util.getInternetAddress(from));
				helper.setReplyTo(Util.getInternetAddress(from));
			}
			
			helper.setTo(email);
			helper.setSubject(new String(subject.getBytes(), "UTF-8"));
			
			if(cc != null && !cc.isEmpty()) {
				// Removes the recipient from the caller's cc set, which changes that set, so the
				// main recipient is not listed twice.
				cc.remove(email);
				if(!cc.isEmpty()) {
					helper.setCc((String[])cc.toArray(new String[cc.size()]));
				}								
			}
			this.mailSender.send(message);
		}catch(Exception e) {
			log.error(msg(e.getMessage()), e);
		}
	}	
	
	/**
	 * Queues only while running and after the worker's connection test succeeded. Until then, or
	 * after a failed test, changes are discarded.
	 */
	private void addChangeItem(ChangeItem ci) {
		if(!stop && isValidMailConnection != null && isValidMailConnection) {
			cis.add(ci);	
		}		
	}
	
	/**
	 * Bulk form of addChangeItem under the same conditions. Added items keep their order, which
	 * the run loop depends on to group consecutive items by change group.
	 */
	private void addChangeItems(List<ChangeItem> cis) {
		if(!stop && isValidMailConnection != null && isValidMailConnection) {
			this.cis.addAll(cis);	
		}		
	}
	
	/**
	 * Only sets the flag. The worker leaves its loop after the current pass and sleep, and nothing
	 * is queued from then on.
	 */
	public void stopService() {
		stop = true;
	}
}
