/*
 * Serves the repository API for configuration items (CIs): building blank CIs, reading, querying,
 * creating, updating, moving, copying, renaming, deleting, validating and the security check. Each
 * operation first checks permissions through inherited helpers or PermissionHelper. Writes are
 * then validated and sent as command objects through repositoryHelper.publishCommand, and the
 * stored result is read back from the repository service. Artifact uploads are streamed into a
 * file in the request's work dir, attached to the artifact, and the file is deleted after the
 * create or update returns. CiCollector expands each CI into itself plus the CIs it contains, so
 * one CreateCisCommand carries the whole tree.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.configuration.central.deploy.ClientProperties;

import com.torrotro.deployit.checksum.ChecksumAlgorithmProvider;
import com.torrotro.deployit.core.defaults.CiDefaultEntityPropertiesProcessor;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.rest.util.RepositoryHelper;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties;
import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.io.ArtifactFileUtils;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.ArchiveArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.externalproperties.validation.ExternalPropertiesValidatorChain;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.placeholders.SourceArtifactScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkTrue;

/**
 * Query methods all funnel into list(), which applies READ filtering unless the caller is a
 * read-only admin. Create and update share createInternal and updateInternal, whether the CI
 * arrives plain or as uploaded artifact data.
 */
public class RepositoryResource extends AbstractSecuredResource implements RepositoryService {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryResource.class);

    /**
     * Used here only to ask whether the caller is a read-only admin, which bypasses READ filtering
     * in list() and read(List).
     */
    private final RoleService roleService;
    private final com.torrotro.deployit.repository.RepositoryService repositoryService;
    private final Validator validator;
    private final ExternalPropertiesValidatorChain externalPropertiesValidatorChain;
    private final RepositoryHelper repositoryHelper;
    private final CiDefaultEntityPropertiesProcessor ciDefaultEntityPropertiesProcessor;
    private final SourceArtifactScanner sourceArtifactScanner;
    /**
     * Field-injected rather than passed to the constructor, so it is only set after construction;
     * copy() reads the upload buffer size from it.
     */
    @Autowired
    private ClientProperties clientProperties;
    private final ChecksumAlgorithmProvider checksumAlgorithmProvider;

    public RepositoryResource(com.torrotro.deployit.repository.RepositoryService repositoryService,
                              RoleService roleService,
                              Validator validator,
                              SourceArtifactScanner sourceArtifactScanner,
                              RepositoryHelper repositoryHelper,
                              CiDefaultEntityPropertiesProcessor ciDefaultEntityPropertiesProcessor,
                              ExternalPropertiesValidatorChain externalPropertiesValidatorChain,
                              ChecksumAlgorithmProvider checksumAlgorithmProvider) {
        this.roleService = roleService;
        this.repositoryService = repositoryService;
        this.validator = validator;
        this.sourceArtifactScanner = sourceArtifactScanner;
        this.repositoryHelper = repositoryHelper;
        this.ciDefaultEntityPropertiesProcessor = ciDefaultEntityPropertiesProcessor;
        this.externalPropertiesValidatorChain = externalPropertiesValidatorChain;
        this.checksumAlgorithmProvider = checksumAlgorithmProvider;
    }

    @Override
    public ConfigurationItem construct(Type type) {
        // Builds an unsaved instance with an empty id from the type's descriptor and fills default
        // entity properties. Nothing is persisted and no permission is checked.
        final ConfigurationItem item = DescriptorRegistry.getDescriptor(type).newInstance("");
        ciDefaultEntityPropertiesProcessor.fillDefaultEntities(item);
        return item;
    }

    @Override
    public ConfigurationItem read(String id) {
        // Fails before the repository is touched if the caller lacks read permission on this id.
        checkReadPermission(id);
        return repositoryService.read(id, 1, null, true, false);

    }

    @Override
    public List<ConfigurationItem> read(List<String> ids) {
        Map<String, Boolean> permissionsMap = PermissionHelper.hasPermission(PlatformPermissions.READ, ids);
        // containsKey is checked first so a missing entry is never unboxed from null. Read-only
        // admins pass for every id.
        Predicate<String> canRead = input -> (permissionsMap.containsKey(input) && permissionsMap.get(input)) || roleService.isReadOnlyAdmin();
        // Ids without READ are dropped silently, so the result can be shorter than the request;
        // e.g. asking for [a, b] with READ only on a returns just a.
        final List<String> idsToRead = ids.stream().filter(canRead).collect(Collectors.toList());
        return repositoryService.read(idsToRead, 1, true);
    }

    @Override
    public List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        // Same as queryV2 with no id pattern.
        return queryV2(type, parent, ancestor, namePattern, null, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);
    }

    @Override
    public List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        // Joda DateTime bounds are converted to GregorianCalendar, and a null bound stays null so
        // that side of the range is left open.
        return list(SearchParametersFactory.createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern, lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null, lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null, 0));
    }

    @Override
    public List<ConfigurationItemId> queryV3(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage, ConfigurationItemProperties properties) {
        return list(SearchParametersFactory.createSearchParams(type, page, resultPerPage, parent, ancestor, namePattern, idPattern, lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null, lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null, 0, properties));
    }

    @Override
    public List<ConfigurationItemId> candidateValues(String propertyName, String namePattern, String idPattern, long page, long resultPerPage, ConfigurationItem ci) {
        // Candidate values for a property of the given CI go through the same READ filtering as
        // ordinary queries.
        return list(SearchParametersFactory.createSearchParamsForCandidateValues(propertyName, namePattern, idPattern, page, resultPerPage, ci));
    }

    private List<ConfigurationItemId> list(SearchParameters searchParams) {
        if (!roleService.isReadOnlyAdmin()) {
            // The READ permission handler narrows searchParams in place before the search runs, so
            // restricted CIs never reach the results.
            PlatformPermissions.READ.getPermissionHandler().applyPermission(searchParams);
        }
        return repositoryService.list(searchParams).stream().map(DtoReader.ciDataToCiId).collect(Collectors.toList());
    }

    @Override
    public ConfigurationItem create(String id, ConfigurationItem ci) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        // The path id and the body's id must match, e.g. "Applications/app" against a CI whose id
        // is "Applications/app".
        checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return createInternal(ci);
    }

    @Override
    @Workdir(prefix = "artifact")
    public ConfigurationItem create(String id, ArtifactAndData aad) {
        // WorkdirHolder provides the work dir that goes with this @Workdir(prefix = "artifact")
        // call; the uploaded data is written into it.
        WorkDir workDir = WorkdirHolder.get();
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        Artifact artifact = aad.getArtifact();
        checkArgument(id.equals(artifact.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", artifact.getId(), id);
        LocalFile localFile = readArtifactData(aad, workDir);
        artifact.setFile(localFile);
        // Folder and archive artifacts both have to pass TFiles.isArchive on the uploaded file, or
        // checkTrue rejects the request with the given message.
        if (artifact instanceof FolderArtifact) {
            checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "The selected artifact [%s] is not a folder", artifact.getFile().getName());
        }
        if (artifact instanceof ArchiveArtifact) {
            checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "The selected artifact [%s] is not a ZIP archive", artifact.getFile().getName());
        }
        ConfigurationItem ci = createInternal(artifact);
        // The temporary upload is removed once the CI has been created from it. Only the success
        // path reaches this line.
        localFile.deleteRecursively();
        return ci;
    }

    private ConfigurationItem createInternal(ConfigurationItem ci) {
        // Source artifacts get their file handling (checksum via the provider, placeholder
        // scanning) before validation, so validation sees the computed values.
        if (ci instanceof SourceArtifact) {
            ArtifactFileUtils.handleArtifact(sourceArtifactScanner, (SourceArtifact) ci, checksumAlgorithmProvider);
        }
        validator.validateCi(ci);

        // Input-hint and external-property messages are collected here but do not stop the create.
        // They are attached to the returned CI further down.
        List<ValidationMessage> validationMessages = validator.validateInputHint(ci);
        validateExternalProperties(ci, validationMessages);

        List<String> ids = new ArrayList<>();
        // Any linked CI the caller cannot READ is added to ids. An empty set is passed because a
        // single create has no batch siblings to exclude.
        repositoryHelper.checkReadAccessOnRelations(null, ci, ids, Collections.emptySet());
        if (!ids.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
        }

        // The CI plus every nested contained CI goes into one CreateCisCommand, so children are
        // created together with their parent.
        Set<ConfigurationItem> ciSet = new CiCollector(Collections.singletonList(ci)).collect();

        repositoryHelper.publishCommand(new CreateCisCommand(new ArrayList<>(ciSet)));

        // The CI is read back only if it now exists. When the published command did not store it,
        // null is returned and the case is logged.
        if (repositoryService.exists(ci.getId())) {
            ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1);
            // Messages are added to the freshly read copy, so they travel in the response only and
            // are not part of what was stored.
            configurationItem.get$validationMessages().addAll(validationMessages);
            return configurationItem;
        } else {
            logger.info("CI Creator did not include [{}] on list of CIs to be created. Returning null.", ci.getId());
            return null;
        }
    }

    @Override
    @Workdir(prefix = "artifact")
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        // Only ids whose parent is not also in the batch are checked for EDIT_REPO. For
        // {"Applications/app", "Applications/app/1.0"} the check is made only on
        // "Applications/app".
        Set<String> ciIds = cis.stream().map(ci -> ci.getId()).collect(Collectors.toSet());
        ciIds.stream()
                .filter(ciId -> !ciIds.contains(parentId(ciId)))
                .forEach(id -> checkPermission(PlatformPermissions.EDIT_REPO, id));

        // The whole list is validated before any source artifact processing and relation checks.
        validator.validateCis(cis);
        List<String> ids = new ArrayList<>();
        for (ConfigurationItem ci : cis) {
            if (ci instanceof SourceArtifact) {
                ArtifactFileUtils.handleArtifact(sourceArtifactScanner, (SourceArtifact) ci, checksumAlgorithmProvider);
            }
            // ciIds is passed so relation checks know which ids belong to this same batch. Denied
            // ids from every CI accumulate in one list before the single throw below.
            repositoryHelper.checkReadAccessOnRelations(null, ci, ids, ciIds);
        }
        if (!ids.isEmpty())
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);

        final Set<ConfigurationItem> ciSet = new CiCollector(cis).collect();
        repositoryHelper.publishCommand(new CreateCisCommand(new ArrayList<>(ciSet)));
        // Returns the stored state of the input CIs rather than the objects as sent.
        return repositoryHelper.reloadEntities(cis);
    }

    @Override
    public ConfigurationItem update(String id, ConfigurationItem ci) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return updateInternal(ci);
    }

    @Override
    @Workdir(prefix = "artifact")
    public ConfigurationItem update(String id, ArtifactAndData aad) {
        WorkDir workDir = WorkdirHolder.get();

        checkPermission(PlatformPermissions.EDIT_REPO, id);
        // The artifact's id must equal the path id, the same rule as for plain updates.
        checkArgument(id.equals(aad.getArtifact().getId()), "The Configuration item id is [%s], but the id parameter is [%s]", aad.getArtifact().getId(), id);
        LocalFile localFile = readArtifactData(aad, workDir);
        aad.getArtifact().setFile(localFile);
        ConfigurationItem ci = updateInternal(aad.getArtifact());
        // The uploaded temporary file is deleted after updateInternal has returned.
        localFile.deleteRecursively();
        return ci;
    }

    private ConfigurationItem updateInternal(ConfigurationItem ci) {
        validator.validateCi(ci);

        List<ValidationMessage> validationMessages = validator.validateInputHint(ci);

        validateExternalProperties(ci, validationMessages);

        // The stored version is the baseline for the file-URI, type-conversion, relation and
        // read-only checks below, and it becomes the "previous" side of the UpdateCiCommand.
        ConfigurationItem previous = repositoryService.read(ci.getId(), false);
        // An update that changes an artifact's file URI is rejected; a new CI is required instead.
        checkArgument(repositoryHelper.isFileUriNotChanged(ci, previous), "File URIs cannot be updated. If you want to change the file URI, create a new CI for the artifact. (https://docs.example/xl-deploy/how-to/add-an-externally-stored-artifact-to-a-package.html#changing-the-uri-of-a-deployable-artifact)");

        repositoryHelper.checkIfConvertibleType(ci, previous);
        List<String> ids = new ArrayList<>();
        // Passing previous lets the relation check look at the old and the new relations together.
        repositoryHelper.checkReadAccessOnRelations(previous, ci, ids, Collections.emptySet());
        if (!ids.isEmpty())
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);

        repositoryHelper.checkIfUpdatedReadonlyProperty(ci, previous);
        // New data gives a new checksum and placeholders, set after the read-only check that they would fail.
        if (ci instanceof SourceArtifact) {
            ArtifactFileUtils.handleArtifact(sourceArtifactScanner, (SourceArtifact) ci, checksumAlgorithmProvider);
        }

        repositoryHelper.publishCommand(new UpdateCiCommand(previous, ci));
        // Input-hint and external-property messages are added to this reread copy and returned
        // with it.
        ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1, null, false);
        configurationItem.get$validationMessages().addAll(validationMessages);
        return configurationItem;
    }

    /**
     * Filters a batch update down to the CIs the caller may edit. EDIT_REPO on stored ids is
     * evaluated once, up front, in the constructor. Ids not yet stored inherit the verdict of the
     * nearest stored ancestor inside the batch, or else of the topmost batch id in their chain.
     */
    private class MultiUpdatePermissionCheck implements Predicate<ConfigurationItem> {
        private final Set<String> ciIds;
        private final Set<String> existingIds;
        private final Set<String> canNotEdit;
        private final Map<String, Boolean> permissionCache = new HashMap<>();

        private MultiUpdatePermissionCheck(Set<String> ciIds, Set<String> existingIds) {
            this.ciIds = ciIds;
            this.existingIds = existingIds;
            // Ids in canNotEdit make any descendant in the batch fail as soon as the upward walk
            // reaches them.
            this.canNotEdit = this.existingIds.stream().filter(ciId -> !hasPermission(PlatformPermissions.EDIT_REPO, ciId)).collect(Collectors.toSet());
        }

        @Override
        public boolean test(ConfigurationItem configurationItem) {
            String currentId = configurationItem.getId();
            // Walks upward while the parent is also in the batch. A denied stored id returns false
            // and an editable stored id returns true; the denial test comes first. Example: batch
            // {A/x, A/x/y}, neither stored: testing A/x/y moves to A/x, whose parent A is outside
            // the batch, so the permission on A/x decides.
            while (ciIds.contains(parentId(currentId))) {
                if (canNotEdit.contains(currentId)) return false;
                if (existingIds.contains(currentId)) return true;
                currentId = parentId(currentId);
            }
            // When the walk leaves the batch, EDIT_REPO on the id reached is asked once and
            // cached, so siblings under the same top id reuse the answer.
            return permissionCache.computeIfAbsent(currentId, (id) -> hasPermission(PlatformPermissions.EDIT_REPO, id));
        }
    }

    @Override
    public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
        Set<String> ciIds = cis.stream().map(ci -> ci.getId()).collect(Collectors.toSet());
        // Existence is queried once per id, before filtering, so the permission check and
        // createOrUpdateAndReloadCis see the same set of stored ids.
        Set<String> existingIds = ciIds.stream().filter(repositoryService::exists).collect(Collectors.toSet());
        // CIs failing the permission check are dropped from the batch without an error.
        List<ConfigurationItem> filteredCis = cis.stream().filter(new MultiUpdatePermissionCheck(ciIds, existingIds)).collect(Collectors.toList());
        return repositoryHelper.createOrUpdateAndReloadCis(filteredCis, Optional.of(existingIds));
    }

    @Override
    public ConfigurationItem move(String id, String targetId) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkPermission(PlatformPermissions.EDIT_REPO, targetId);
        // Only the first path segment is compared. Moving "Environments/dev/x" to
        // "Infrastructure/y" fails because "Environments" differs from "Infrastructure".
        final String idRoot = getRoot(id);
        final String targetRoot = getRoot(targetId);
        checkArgument(idRoot.equals(targetRoot), "Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);

        repositoryHelper.publishCommand(new MoveCiCommand(id, targetId));
        // The result is read from the target id, which also needs read permission.
        return read(targetId);
    }

    @Override
    public ConfigurationItem copy(String id, String targetId) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkPermission(PlatformPermissions.EDIT_REPO, targetId);
        final String idRoot = getRoot(id);
        final String targetRoot = getRoot(targetId);
        checkArgument(idRoot.equals(targetRoot), "Cannot copy ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);

        // The source is read first to get its type for the command; that read also requires read
        // permission on the source.
        repositoryHelper.publishCommand(new CopyCiCommand(id, targetId, read(id).getType()));
        return read(targetId);
    }

    @Override
    public ConfigurationItem rename(String id, String targetName) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        repositoryHelper.publishCommand(new RenameCiCommand(id, targetName, read(id).getType()));
        // The new id keeps the parent and swaps the last segment, e.g. renaming "Applications/app"
        // to "web" reads back "Applications/web".
        final String targetId = parentId(id) + "/" + targetName;
        return read(targetId);
    }

    private String getRoot(String id) {
        // Returns the text before the first '/', or the whole id when it has no '/'.
        return id.split("/")[0];
    }

    private String parentId(String id) {
        // Expects at least one '/': "Applications/app/1.0" gives "Applications/app". With no '/',
        // lastIndexOf returns -1 and substring throws.
        return id.substring(0, id.lastIndexOf('/'));
    }

    @Override
    public List<ConfigurationItem> validate(List<ConfigurationItem> cis) {
        // Validates without any permission check or write. Messages from the input hints and
        // external properties are added to each CI, and the same list is returned.
        this.validator.validateCis(cis);

        for (ConfigurationItem ci : cis) {
            List<ValidationMessage> validationMessages = this.validator.validateInputHint(ci);

            validateExternalProperties(ci, validationMessages);

            ci.get$validationMessages().addAll(validationMessages);
        }

        return cis;
    }

    @Override
    public void delete(String id) {
        // Routed through an overridable method so subclasses can change the delete permission
        // rule.
        checkDeletePermission(id);
        repositoryHelper.publishCommand(new DeleteCiCommand(id));

    }

    @Override
    public void deleteList(List<String> ids) {
        // Every id is checked before anything is published, so one id without permission aborts
        // the whole batch and nothing is deleted.
        for (String id : ids) {
            checkDeletePermission(id);
        }
        repositoryHelper.publishCommand(new DeleteCisCommand(ids));
    }

    protected void checkDeletePermission(String id) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
    }

    @Override
    public Boolean exists(String id) {
        return this.repositoryService.exists(id);
    }

    @Override
    public Boolean isSecure(String id) {
        // A missing CI (null here) counts as not secure. A CI counts as secure when its securedCi
        // reference equals its own internal id.
        ConfigurationItem ci = this.repositoryService.read(id);
        return ci != null && ci.get$internalId().equals(ci.get$securedCi());
    }

    /**
     * Gathers a set of CIs plus, recursively, the CIs they contain through CI, SET_OF_CI and
     * LIST_OF_CI properties. The HashSet drops CIs reached twice, by ConfigurationItem equality.
     */
    static class CiCollector {
        private Collection<? extends ConfigurationItem> cis;

        public CiCollector(Collection<? extends ConfigurationItem> cis) {
            this.cis = cis;
        }

        public Set<ConfigurationItem> collect() {
            Set<ConfigurationItem> collector = new HashSet<>();
            collectNestedCis(cis, collector);
            return collector;
        }

        /**
         * Each CI is added and then every CI-valued property of its type descriptor is followed.
         * Only contained children are descended into; plain references to other CIs are left out.
         */
        private Set<ConfigurationItem> collectNestedCis(Collection<? extends ConfigurationItem> cis, Set<ConfigurationItem> collector) {
            for (ConfigurationItem ci : cis) {
                collector.add(ci);
                for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                    PropertyKind kind = property.getKind();

                    if (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI) {
                        final Collection<ConfigurationItem> children = getChildren(ci, property);
                        collectNestedCis(children, collector);
                    } else if (kind == PropertyKind.CI) {
                        final Collection<ConfigurationItem> children = getChildrenForCI(ci, property);
                        collectNestedCis(children, collector);
                    }
                }
            }
            return collector;
        }

        private Collection<ConfigurationItem> getChildrenForCI(ConfigurationItem parent, PropertyDescriptor property) {
            // A single CI reference counts as a child only if it is non-null and its own
            // containment property points back to this parent.
            ConfigurationItem ci = (ConfigurationItem) property.get(parent);
            List<ConfigurationItem> children = new ArrayList<ConfigurationItem>();
            if (ci != null && isChild(ci, parent)) {
                children.add(ci);
            }
            return children;
        }

        private Collection<ConfigurationItem> getChildren(ConfigurationItem parent, PropertyDescriptor property) {
            @SuppressWarnings("unchecked")
            Collection<ConfigurationItem> references = (Collection<ConfigurationItem>) property.get(parent);
            // When the collection property is itself marked as containment, all its members are
            // children and are returned as they are.
            if (property.isAsContainment()) {
                return references;
            }

            List<ConfigurationItem> children = new ArrayList<ConfigurationItem>();
            // Otherwise each referenced CI is kept only if it declares this parent through a
            // containment CI property.
            for (ConfigurationItem ci : references) {
                if (isChild(ci, parent)) {
                    children.add(ci);
                }
            }

            return children;
        }

        private boolean isChild(ConfigurationItem ci, ConfigurationItem parent) {
            for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                PropertyKind kind = property.getKind();
                // Only single-CI properties marked asContainment can name a parent; a match
                // against parent by equals makes ci a child.
                if (kind == PropertyKind.CI && property.isAsContainment()) {
                    if (parent.equals(property.get(ci))) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    private LocalFile readArtifactData(ArtifactAndData aad, WorkDir workDir) {
        // The filename is required because it names the file created in the work dir.
        checkArgument(aad.getFilename() != null, "The filename for the artifact should not be null");
        LocalFile localFile = workDir.newFile(aad.getFilename());
        // Both streams are closed by try-with-resources, even when copying fails.
        try (OutputStream outputStream = localFile.getOutputStream();
             InputStream inputStream = aad.getDataInputStream()) {
            copy(inputStream, outputStream);
        } catch (IOException e) {
            // An IOException is logged with its cause and turned into a DeployitException carrying
            // the artifact id and target file.
            String message = "Could not write Artifact data for [" + aad.getArtifact().getId() + "] to [" + localFile + "]";
            logger.error(message, e);
            throw new DeployitException(message);
        }
        return localFile;
    }

    private void copy(InputStream from, OutputStream to) throws IOException {
        // The buffer size comes from the client properties, so it depends on that field having
        // been injected.
        byte[] buf = new byte[clientProperties.uploadFileBufferSize()];
        while (true) {
            int r = from.read(buf);
            // read returns -1 at end of stream; any other count, including 0, is written as is,
            // and only the first r bytes of the buffer are valid.
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
        }
    }

    private void validateExternalProperties(ConfigurationItem ci, List<ValidationMessage> validationMessages) {
        // Only BaseConfigurationItem instances go through the external-properties validator chain.
        // Its messages are appended to the caller's list, which is changed in place.
        if (ci instanceof BaseConfigurationItem) {
            validationMessages.addAll(this.externalPropertiesValidatorChain.validate((BaseConfigurationItem) ci));
        }
    }
}
