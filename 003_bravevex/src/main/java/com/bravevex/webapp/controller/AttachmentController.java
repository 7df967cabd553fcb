/*
 * Turns attachment requests into calls on the attachment manager. Each handler upper-cases the
 * entity type before passing it on, and where a DAO is needed it resolves one through
 * getServiceByEntityType, which decides which entity kinds are supported. An upload passes the
 * file's name, type, size and bytes along with the caller's user id. A download either redirects
 * to a stored URL or streams the Document's bytes, and a removal drops the link. The JSON handlers
 * answer a "result" map that ends with hasErrors false, and failures surface as RMsisException.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.TestCaseDao;
import com.bravevex.dao.TestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.Document;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.DocumentManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Documents attached to requirements, test cases and test steps: the files are kept in the database (Document).
 */
@Controller
public class AttachmentController extends DefaultController {

	@Autowired
	private AttachmentManager attachmentManager;
	@Autowired
	private AttachmentTypeManager attachmentTypeManager;
	@Autowired
	private DocumentManager documentManager;
	@Autowired
	private SecurityHelper security;
	@Autowired
	private RequirementDao requirementDao;
	@Autowired
	private TestCaseDao testCaseDao;
	@Autowired
	private TestStepDao testStepDao;

	/**
	 * Matching is case-insensitive: "testCase" becomes TESTCASE and yields testCaseDao. Test steps
	 * and test-run test steps share testStepDao, and null or any other type throws
	 * ENTITY_NAME_NOT_SUPPORTED with the value as it was given.
	 */
	public AttachmentService getServiceByEntityType(String entityType) throws RMsisException {
		String type = entityType == null ? null : entityType.toUpperCase();
		if("REQUIREMENT".equals(type)) return requirementDao;
		if("TESTCASE".equals(type)) return testCaseDao;
		if("TESTSTEP".equals(type) || "TESTRUN_TESTSTEP".equals(type)) return testStepDao;
		throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, entityType);
	}

	@PostMapping("/apis/attachDocument")
	public ModelAndView attachDocument(@RequestParam("projectId") Long projectId, @RequestParam("entityId") Long entityId,
			@RequestParam("entityType") String entityType, @RequestParam("file") MultipartFile file) throws IOException, RMsisException {
		// The manager receives this map and may fill it before the handler adds the attachment and
		// hasErrors.
		Map<String, Object> result = new HashMap<String, Object>();
		// Rejects a missing or zero-byte upload before its bytes are read or any DAO is resolved.
		if(file == null || file.isEmpty()) {
			throw new RMsisException(ET.EMPTY_UPLOAD, "Document");
		}
		Attachment attachment = attachmentManager.attachDocument(projectId, entityId, entityType.toUpperCase(), security.getUserId(),
				file.getOriginalFilename(), file.getContentType(), file.getSize(), attachmentTypeManager.getIdByName("ATTACHMENT"),
				file.getBytes(), getServiceByEntityType(entityType), null, result);
		result.put("attachment", attachment.toMap());
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("/apis/getAttachment")
	public ModelAndView getAttachment(@RequestParam("projectId") Long projectId, @RequestParam("entityId") Long entityId,
			@RequestParam("entityType") String entityType, @RequestParam("attachmentId") Long attachmentId,
			HttpServletResponse response) throws IOException, RMsisException {
		Attachment attachment = attachmentManager.getAttachment(attachmentId, entityId, entityType.toUpperCase());
		if(attachment == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Attachment");
		}
		// An attachment without a document id is a link, so the client is sent to its URL; the
		// null return tells Spring MVC the response is already handled.
		if(attachment.getDocumentId() == null) {
			response.sendRedirect(attachment.getUrl());
			return null;
		}
		Document document = documentManager.get(attachment.getDocumentId());
		response.setContentType(attachment.getFileType() != null ? attachment.getFileType() : "application/octet-stream");
		// Double quotes are removed so the name cannot close the quoted header value, e.g. a"b.txt
		// is sent as ab.txt.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + Util.getString(attachment.getFileName()).replace("\"", "") + "\"");
		// The length is taken from the stored byte array, so it matches exactly what the next line
		// writes.
		response.setContentLength(document.getContent().length);
		response.getOutputStream().write(document.getContent());
		response.flushBuffer();
		return null;
	}

	@RequestMapping("/apis/removeAttachment")
	public ModelAndView removeAttachment(@RequestParam("projectId") Long projectId, @RequestParam("entityId") Long entityId,
			@RequestParam("entityType") String entityType, @RequestParam("attachmentId") Long attachmentId) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		attachmentManager.removeDocumentLink(projectId, entityId, entityType.toUpperCase(), security.getUserId(), attachmentId,
				getServiceByEntityType(entityType), result);
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
}
