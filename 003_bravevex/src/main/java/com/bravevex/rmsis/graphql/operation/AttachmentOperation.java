/*
 * Builds graphql-java DataFetchers that list, add and remove attachments (uploaded files and
 * links) on requirements, test cases, test steps and test-run test steps. Generic mutations read
 * projectId, entityType and entityId and run validate() first. Test-run variants read testRunId
 * and testStepId and resolve the test-run test-step record through validateTestRunArguments.
 * Uploads create that record when it is absent. Every write gets the AttachmentService for its
 * entity type from AttachmentController and passes it to AttachmentManager with the caller's id
 * from SecurityHelper. Read fetchers take the parent DTO from the source, share getByEntity, and
 * convert models through AttachmentBuilder.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.AttachmentService;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.AttachmentDTO;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.dto.TestCaseDTO;
import com.bravevex.rmsis.graphql.dto.TestStepDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.TestCycleTestStepManager;
import com.bravevex.webapp.controller.AttachmentController;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

@Component
public class AttachmentOperation {
    /**
     * Logs fetch failures at debug level and a failed test-run test-step creation at error level.
     */
    private final Log log = LogFactory.getLog(getClass());
    
    @Autowired
    AttachmentManager attachmentManager;

    @Autowired
    InputValidators validators;
    
    @Autowired
    AttachmentTypeManager attachmentTypeManager;
    
    @Autowired
    SecurityHelper security;
    
    @Autowired
    RelatedValidators relatedValidators;
    
    /**
     * Holds the same type as validators; the code uses this reference for the getProjectId and
     * getTestRunTestStepId lookups, and validators for the validate* existence checks.
     */
    @Autowired
    InputValidators inputValidators;
    
    /**
     * Used here only to map an entity type string to the AttachmentService that AttachmentManager
     * needs.
     */
    @Autowired
    AttachmentController attachmentController;

    @Autowired
    TestCycleTestStepManager testCycleTestStepManager;
    
    /**
     * Entity type under which attachments of a test-run test step are stored, fetched and removed;
     * the owning id is the test-run test-step record id, not the test step id.
     */
    final String entity = "TESTRUN_TESTSTEP";
    
    public AttachmentOperation(){
        
    }
    
    /**
     * Resolver for a requirement's attachment field; the requirement comes from the parent object,
     * so no arguments are read or validated.
     */
    public DataFetcher<List<AttachmentDTO>> getByRequirement() {

        return new DataFetcher<List<AttachmentDTO>>() {
            @Override
            public List<AttachmentDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                RequirementDTO requirement = dataFetchingEnvironment.getSource();
                return getByEntity(
                        requirement.getId(),
                        "REQUIREMENT"
                );
            }
        };
    }
    
    public DataFetcher<AttachmentDTO> uploadLink(){
        return new DataFetcher<AttachmentDTO>(){
            @Override
            public AttachmentDTO get(DataFetchingEnvironment dataFetchingEnvironment){
                // Runs outside the try block, so validation errors reach the client with their own
                // messages instead of the generic one below.
                validate(dataFetchingEnvironment);
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long entityId = dataFetchingEnvironment.getArgument("entityId");
                String entityType = dataFetchingEnvironment.getArgument("entityType");
                String name = dataFetchingEnvironment.getArgument("name");
                String link = dataFetchingEnvironment.getArgument("link");

                Long userId = security.getUserId();
                Attachment attachment = null;
                // Any exception here, including one from the service lookup, is replaced by a
                // message-only GraphQLException and the cause is not logged.
                try{
                AttachmentService attachmentService = attachmentController.getServiceByEntityType(entityType);
                attachment = attachmentManager.createLink(projectId, entityId, entityType, userId, name, link, null, attachmentService, new HashMap<>());
                // Passing true keeps documentId as stored, because a link has no uploaded document
                // to read it from.
                return new AttachmentBuilder(attachment).response(true);
                } catch(Exception e){
                    throw new GraphQLException("Error while adding the link");
                }
            }
        };
    }
    
    /**
     * Same path as getByRequirement, with the test case id and the TESTCASE type.
     */
    public DataFetcher<List<AttachmentDTO>> getByTestCase(){
        return new DataFetcher<List<AttachmentDTO>>(){
            @Override 
            public List<AttachmentDTO> get(DataFetchingEnvironment dataFetchingEnvironment){
                TestCaseDTO testCase = dataFetchingEnvironment.getSource();
                return getByEntity(
                    testCase.getId(),
                    "TESTCASE"
                    );
            }
        };
    }
        
    // Internal method to validate the args
    private void validate(DataFetchingEnvironment dataFetchingEnvironment){
        // Checks the project, then that the entity exists for its type, then that the project it
        // resolves to equals projectId; any failure throws before the caller writes.
        Long projectId = (Long) dataFetchingEnvironment.getArgument("projectId");
        validators.validateProject(projectId);
        String entityType = dataFetchingEnvironment.getArgument("entityType");
        Long entityId = dataFetchingEnvironment.getArgument("entityId");
        // Every branch below overwrites this value; the comparison only sees a looked-up project
        // id.
        Long id = 0L;
        
        // Comparisons are exact and case-sensitive; any value other than the three names falls to
        // the test-run branch.
        if ( entityType.equals( "REQUIREMENT" ) ){
            validators.validateRequirement(entityId);
            id = inputValidators.getProjectId(entityId);
        } else if (entityType.equals( "TESTCASE" )){
            validators.validateTestCase(entityId);
            id = relatedValidators.getProjectIdByTestCaseId(entityId);
        } else if ( entityType.equals( "TESTSTEP" ) ) {
            validators.validateTestStep(entityId);
            id = relatedValidators.getTestCaseIdByTestStepId(entityId);
            id = relatedValidators.getProjectIdByTestCaseId(id);
        } else {
            validators.validateTestRun(entityId);
            id = relatedValidators.getProjectIdByTestRunId(entityId);
        }
        // Example: projectId 5 with a test case whose project resolves to 7 throws "Entity with
        // id: ... does not exists in the project with id: 5".
        if(!id.equals(projectId) ){
            throw new GraphQLException("Entity with id: " + entityId + " does not exists in the project with id: " + projectId);
        }
    }
    
    /**
     * Used only after validateTestRunArguments returns null; the returned record's id becomes the
     * attachment owner, and callers treat a null record or id as failure.
     */
    private TestCycleTestStep createTRTS(DataFetchingEnvironment dataFetchingEnvironment) throws RMsisException {
        Long projectId = (Long) dataFetchingEnvironment.getArgument("projectId");
        Long testRunId = (Long) dataFetchingEnvironment.getArgument("testRunId");
        Long testStepId = (Long) dataFetchingEnvironment.getArgument("testStepId");
        Long testCaseId = relatedValidators.getTestCaseIdByTestStepId(testStepId);

        // The test case id is derived from the step, so the caller never supplies it; the two
        // trailing nulls are passed as they stand.
        TestCycleTestStep trts = testCycleTestStepManager.updateTestStepAttributeByTestRunId(projectId, testRunId, testCaseId,
                testStepId, null, null);
        return trts;
    }
    
    /**
     * Validates the three ids, checks that the test run and the step's test case both belong to
     * projectId, then returns the test-run test-step id, or null when none exists yet.
     */
    private Long validateTestRunArguments(DataFetchingEnvironment dataFetchingEnvironment){
        Long projectId = (Long) dataFetchingEnvironment.getArgument("projectId");
        Long testRunId = (Long) dataFetchingEnvironment.getArgument("testRunId");
        Long testStepId = (Long) dataFetchingEnvironment.getArgument("testStepId");
        
        validators.validateProject(projectId);
        validators.validateTestRun(testRunId);
        validators.validateTestStep(testStepId);
        
        // Needed twice: for the project check of the step and for the final record lookup.
        Long testCaseId = relatedValidators.getTestCaseIdByTestStepId(testStepId);
        
        Long projectIdByTestRunId = relatedValidators.getProjectIdByTestRunId(testRunId);
        Long projectIdByTestCaseId = relatedValidators.getProjectIdByTestCaseId(testCaseId);
        
        // Both checks use the same projectId, so a test run and a step from different projects are
        // rejected before any lookup of the record.
        if(!projectIdByTestRunId.equals(projectId)){
            throw new GraphQLException("TestRun with id: " + testRunId + " does not exists in the project with id: " + projectId);
        }
        if(!projectIdByTestCaseId.equals(projectId)){
            throw new GraphQLException("TestStep with id: " + testStepId + " does not exists in the project with id: " + projectId);
        }
        
        return inputValidators.getTestRunTestStepId(testCaseId, testRunId, testStepId);
    }
    
    /**
     * Uploads a file to a test-run test step, creating the record first when no file or link has
     * been added to that run and step yet.
     */
    public DataFetcher<AttachmentDTO> uploadAttachmentForTestRunTestStep(){
        return new DataFetcher<AttachmentDTO>(){
            @Override
            public AttachmentDTO get(DataFetchingEnvironment dataFetchingEnvironment) throws Exception{
                Long trtsId = validateTestRunArguments(dataFetchingEnvironment);
                // Null means no record exists for this run and step; createTRTS makes one so the
                // attachment has an owner id.
                if (trtsId == null) {
                    TestCycleTestStep trts = createTRTS(dataFetchingEnvironment);
                    if (trts == null || trts.getId() == null) {
                        log.error("Unable to create testRunTestStep");
                        throw new GraphQLException("Error while attaching the document.");
                    }
                    trtsId = trts.getId();
                }

                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                // The file argument must arrive as a CommonsMultipartFile; another type fails the
                // cast.
                CommonsMultipartFile part =  (CommonsMultipartFile) dataFetchingEnvironment.getArgument("file");
                                
                Long userId = security.getUserId();
                Attachment attachment = null;
                try{
                    AttachmentService attachmentService = attachmentController.getServiceByEntityType( entity );
                    // getBytes runs inside the try, so a read failure is also reported as the
                    // generic attach error.
                    attachment = attachmentManager.attachDocument(projectId, trtsId, entity,
                        userId, part.getOriginalFilename(), part.getContentType(), part.getSize(), 
                        attachmentTypeManager.getIdByName("ATTACHMENT"), part.getBytes(), attachmentService, null, new HashMap<>());  
                    // false lets response() fill documentId from the stored document when the
                    // attachment row lacks it.
                    return new AttachmentBuilder(attachment).response(false);
                } catch (Exception e){
                    throw new GraphQLException("Error while attaching the document.");
                }
            }
        };
    }

    /**
     * Same steps as the file upload above, but it stores a name and URL through createLink, so
     * response(true) leaves documentId as stored.
     */
    public DataFetcher<AttachmentDTO> uploadLinkForTestRunTestStep(){
        return new DataFetcher<AttachmentDTO>(){
            @Override
            public AttachmentDTO get(DataFetchingEnvironment dataFetchingEnvironment) throws Exception{
                Long trtsId = validateTestRunArguments(dataFetchingEnvironment);
                if (trtsId == null) {
                    TestCycleTestStep trts = createTRTS(dataFetchingEnvironment);
                    if (trts == null || trts.getId() == null) {
                        log.error("Unable to create testRunTestStep");
                        throw new GraphQLException("Error while adding the link");
                    }
                    trtsId = trts.getId();
                }
                
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                String name = dataFetchingEnvironment.getArgument("name");
                String link = dataFetchingEnvironment.getArgument("link");
                Long userId = security.getUserId();
                Attachment attachment = null;
                try{
                    AttachmentService attachmentService = attachmentController.getServiceByEntityType( entity );
                    attachment = attachmentManager.createLink(projectId, trtsId, entity, userId, name, link, null, attachmentService, new HashMap<>());
                    return new AttachmentBuilder(attachment).response(true);
                } catch(Exception e){
                    throw new GraphQLException("Error while adding the link");
                }
            }
        };
    }
    
    /**
     * Uploads a file to a requirement, test case, test step or test run named by entityType and
     * entityId.
     */
    public DataFetcher<AttachmentDTO> uploadAttachment(){
        
        return new DataFetcher<AttachmentDTO>(){
            @Override
            public AttachmentDTO get(DataFetchingEnvironment dataFetchingEnvironment) throws IOException{
                // Read before validation, so a wrongly typed file argument fails with a cast error
                // before any project check.
                CommonsMultipartFile part = (CommonsMultipartFile) dataFetchingEnvironment.getArgument("file");
                
                // Validate for required args
                validate(dataFetchingEnvironment);
                
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long entityId = dataFetchingEnvironment.getArgument("entityId");
                String entityType = dataFetchingEnvironment.getArgument("entityType");

                // Outside the try block, so an IOException is thrown from the fetcher as declared,
                // not wrapped.
                byte[] byteArray = part.getBytes();
                long size = part.getSize();
                String name = part.getOriginalFilename();
                String documentType = part.getContentType();
                
                Long userId = security.getUserId();
                Attachment attachment = null;
                try{
                    AttachmentService attachmentService = attachmentController.getServiceByEntityType(entityType);
                    attachment = attachmentManager.attachDocument(projectId, entityId, entityType, 
                            userId, name, documentType, size, attachmentTypeManager.getIdByName("ATTACHMENT"), byteArray
                            , attachmentService , null, new HashMap<>() );        
                    return new AttachmentBuilder(attachment).response(false);
                } catch(Exception e){
                    throw new GraphQLException("Error while attaching the document");
                }
            }
        };
    }
    
    /**
     * validateAttachment both checks existence and returns the model; build() is used, so
     * documentId is not filled from the document.
     */
    public DataFetcher<AttachmentDTO> getById(){
        return new DataFetcher<AttachmentDTO>(){
            @Override
            public AttachmentDTO get(DataFetchingEnvironment dataFetchingEnvironment){
                Long id = dataFetchingEnvironment.getArgument("id");
                Attachment attachment = validators.validateAttachment(id);
                
                return new AttachmentBuilder(attachment).build();                
            }
        };
    }
    
    /**
     * Converts each stored attachment for the entity in list order; an empty result gives an empty
     * list, and an RMsisException becomes a GraphQLException after a debug log.
     */
    private List<AttachmentDTO> getByEntity( Long id, String entityType ) {
        List<AttachmentDTO> list = new ArrayList<>();
        try {
            List<Attachment> attList = attachmentManager.getAttachmentsByEntityId(id, entityType);
            for ( Attachment a : attList ) {
                list.add( new AttachmentBuilder(a).build() );
            }
        } catch (RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException( "Unable to fetch attachments");
        }
        return list;
    }
    
    public DataFetcher<List<AttachmentDTO>> getByTestStep() {

        return new DataFetcher<List<AttachmentDTO>>() {
            @Override
            public List<AttachmentDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                TestStepDTO testStep = dataFetchingEnvironment.getSource();
                return getByEntity(
                        testStep.getId(),
                        "TESTSTEP"
                );
            }
        };
    }
    
    /**
     * Reads attachments of the step within one test run, using the test-run test-step id carried
     * on the step DTO.
     */
    public DataFetcher<List<AttachmentDTO>> getByTestRunTestStep() {

        return new DataFetcher<List<AttachmentDTO>>() {
            @Override
            public List<AttachmentDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                TestStepDTO testStep = dataFetchingEnvironment.getSource();
                // No record id means nothing was ever attached for this run, so an empty list is
                // returned without a query.
                if (testStep.getTestCycleTestStepId() == null) {
                    return new ArrayList<AttachmentDTO>();
                }
                return getByEntity(
                        testStep.getTestCycleTestStepId(),
                        entity
                );
            }
        };
    }

    /**
     * Validates the entity, the attachment, and that the attachment is still linked to that entity
     * before removing it; returns true only when removal did not throw.
     */
    public DataFetcher<Boolean> removeLinkOrDocument(){
        return new DataFetcher<Boolean>(){
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) throws RMsisException{
                validate(dataFetchingEnvironment);
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long attachmentId = dataFetchingEnvironment.getArgument("attachmentId");
                String entityType = dataFetchingEnvironment.getArgument("entityType");
                Long entityId = dataFetchingEnvironment.getArgument("entityId");
                validators.validateAttachment(attachmentId);
                // A true result means the attachment is not (or no longer) linked to this entity
                // and type, which is reported as an error rather than ignored.
                Boolean isAttachmentDeleted = validators.isAttachmentDeleted(attachmentId, entityId, entityType);
                if(isAttachmentDeleted){
                    throw new RMsisException("Attachment by ID: " + attachmentId + " is not linked with entityId: " + entityId);
                }
                try{
                    AttachmentService attachmentService = attachmentController.getServiceByEntityType(entityType);
                    Long userId = security.getUserId();
                    attachmentManager.removeDocumentLink(projectId, entityId, entityType, userId, attachmentId, attachmentService, new HashMap<>() );
                } catch(RMsisException e){
                    throw new RMsisException("Error while removing link");
                }
                return true;
            }
        };
    }
    /**
     * Unlike the upload variants, a missing test-run test-step record is an error here, since
     * nothing can be attached to a record that does not exist.
     */
    public DataFetcher<Boolean> removeLinkOrDocumentByTestRun(){
        return new DataFetcher<Boolean>(){
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) throws RMsisException{
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long attachmentId = dataFetchingEnvironment.getArgument("attachmentId");
                Long testRunId = (Long) dataFetchingEnvironment.getArgument("testRunId");
                Long testStepId = (Long) dataFetchingEnvironment.getArgument("testStepId");

                Long trtsId = validateTestRunArguments(dataFetchingEnvironment);
                if(trtsId == null){
                    throw new RMsisException("TestRunTestStep entity is not linked with testRunId: " + testRunId + " and testStepId: " + testStepId);
                }
                // The linkage check uses the record id and the TESTRUN_TESTSTEP type, not the test
                // step id.
                validators.validateAttachment(attachmentId);
                Boolean isAttachmentDeleted = validators.isAttachmentDeleted(attachmentId, trtsId, entity);
                if(isAttachmentDeleted){
                    throw new RMsisException("Attachment by ID: " + attachmentId + " is not linked with testRunId: " + testRunId  +" and testStepId: " + testStepId);
                }
                try{
                    AttachmentService attachmentService = attachmentController.getServiceByEntityType(entity);
                    Long userId = security.getUserId();
                    attachmentManager.removeDocumentLink(projectId, trtsId, entity, userId, attachmentId, attachmentService, new HashMap<>() );
                } catch(RMsisException e){
                    throw new RMsisException("Error while removing Link");
                }
                return true;
            }
        };
    }
    
    /**
     * Inner helper that copies id, file name, document id and URL from an Attachment into an
     * AttachmentDTO.
     */
    private class AttachmentBuilder {

        private final Attachment attachment;

        AttachmentBuilder(Attachment attachment) {
            this.attachment = attachment;
        }

        public AttachmentDTO build() {
            AttachmentDTO dto = new AttachmentDTO();
            dto.setId(attachment.getId());
            dto.setName(attachment.getFileName());
            dto.setDocumentId(attachment.getDocumentId());
            dto.setUrl(attachment.getUrl());
            return dto;
        }
        
        /**
         * Example: a file upload whose row has documentId null and isLinkToBeUpload false takes
         * the id from attachment.getDocument(); for a link, or when documentId is already set, the
         * built DTO is returned unchanged.
         */
        public AttachmentDTO response(boolean isLinkToBeUpload) {
            AttachmentDTO dto = build();
            if ( dto.getDocumentId() == null && !isLinkToBeUpload ) {
                dto.setDocumentId(attachment.getDocument().getId() );
            }
            return dto;
        }
    }
}
