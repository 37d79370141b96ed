/*
 * Builds problem-metric views for entities from OOBAnalyzer results, where a metric counts as a
 * problem when its id is a key of the analysis's alert, over or under map. Each public lookup
 * authenticates the session or resolves its subject, then picks its entities: the given ids, the
 * direct children of a type found through the resource edge table, or group members. It hands
 * those entities to summarize, problemMetrics or problemResources. summarize merges display
 * summaries per template grouped by category, problemMetrics gives one row per entity and metric,
 * and problemResources ranks and pages viewable resources.
 */
package com.pelrazo.hq.bizapp.server.session;

import com.pelrazo.hq.bizapp.shared.ProblemBoss;
import com.pelrazo.hq.measurement.server.session.AnalysisInfo;
import com.pelrazo.hq.measurement.server.session.OOBAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.login.LoginException;

import org.hibernate.SessionFactory;
import org.hyperic.hq.appdef.shared.AppdefEntityID;
import org.hyperic.hq.appdef.shared.AppdefEntityNotFoundException;
import org.hyperic.hq.appdef.shared.AppdefEntityTypeID;
import org.hyperic.hq.auth.shared.SessionManager;
import org.hyperic.hq.auth.shared.SessionNotFoundException;
import org.hyperic.hq.auth.shared.SessionTimeoutException;
import org.hyperic.hq.authz.server.session.AuthzSubject;
import org.hyperic.hq.authz.server.session.Resource;
import org.hyperic.hq.authz.server.session.ResourceType;
import org.hyperic.hq.authz.shared.AuthzSubjectManager;
import org.hyperic.hq.authz.shared.ResourceManager;
import org.hyperic.hq.bizapp.shared.uibeans.MetricDisplaySummary;
import org.hyperic.hq.bizapp.shared.uibeans.ProblemMetricSummary;
import org.hyperic.hq.bizapp.shared.uibeans.ProblemResourceSummary;
import org.hyperic.hq.measurement.ext.ProblemCount;
import org.hyperic.hq.measurement.server.session.Measurement;
import org.hyperic.hq.measurement.server.session.MeasurementTemplate;
import org.hyperic.hq.measurement.shared.MeasurementManager;
import org.hyperic.util.pager.PageControl;
import org.hyperic.util.pager.PageList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Answers the problem lookups from the out-of-bounds analysis of each entity: the metrics whose
 * values fell over or under their baseline range, or fired alerts, in the time range.
 */
@Service
@Transactional(readOnly = true)
public class ProblemBossImpl implements ProblemBoss {

    /** Authz resource type of each appdef type (platform, server, service, application, group). */
    private static final int[] AUTHZ_TYPES = { 0, 301, 303, 305, 308, 3 };

    /**
     * Sessions are either only authenticated, as in the findMetrics variants, or resolved to the
     * calling subject, as in the problem lookups.
     */
    private final SessionManager sessionManager;
    private final AuthzSubjectManager authzSubjectManager;
    private final ResourceManager resourceManager;
    private final MeasurementManager measurementManager;
    /**
     * Source of every AnalysisInfo; problemResources calls it directly, the other paths go through
     * analyze, which first checks that the entity exists.
     */
    private final OOBAnalyzer analyzer;
    /**
     * Its current session runs the HQL and native queries for types, children and group members,
     * so these lookups rely on the transaction that the class-level annotation opens.
     */
    private final SessionFactory sessionFactory;

    @Autowired
    public ProblemBossImpl(SessionManager sessionManager, AuthzSubjectManager authzSubjectManager,
                           ResourceManager resourceManager, MeasurementManager measurementManager,
                           OOBAnalyzer analyzer, SessionFactory sessionFactory) {
        this.sessionManager = sessionManager;
        this.authzSubjectManager = authzSubjectManager;
        this.resourceManager = resourceManager;
        this.measurementManager = measurementManager;
        this.analyzer = analyzer;
        this.sessionFactory = sessionFactory;
    }

    /**
     * The PageControl is not passed on and the template list is null, so every template's summary
     * comes back unpaged; the cast on null selects the five-argument overload.
     */
    public Map findMetrics(int sessionID, AppdefEntityID id, long begin, long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        return findMetrics(sessionID, id, (List<Integer>) null, begin, end);
    }

    /** tids limits the summaries to those templates; null keeps all. */
    public Map<String, Set<MetricDisplaySummary>> findMetrics(int sessionID, AppdefEntityID aeid, List<Integer> tids,
                                                              long begin, long end)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        // Only validates the session; summarize is given no subject.
        sessionManager.authenticate(sessionID);
        // A one-element array lets the single-entity case share summarize; an unknown entity
        // raises AppdefEntityNotFoundException from analyze.
        return summarize(new AppdefEntityID[] { aeid }, tids, begin, end);
    }

    public Map<String, Set<MetricDisplaySummary>> findMetrics(int sessionID, AppdefEntityID[] aeids, long begin,
                                                              String tokens, long end, long interval,
                                                              boolean useTransaction)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        sessionManager.authenticate(sessionID);
        // A null template list keeps every template, and metrics of all the entities merge per
        // template.
        return summarize(aeids, null, begin, end);
    }

    /** Every platform of the type. */
    public Map<String, Set<MetricDisplaySummary>> findAGPlatformMetricsByType(int sessionId, AppdefEntityTypeID typeId,
                                                                              long begin, long end, boolean useCalc)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        sessionManager.authenticate(sessionId);
        // With null parents, entitiesOfType loads every resource of the mapped authz type; no
        // match yields an empty map rather than an error.
        return summarize(entitiesOfType(typeId, null), null, begin, end);
    }

    /** The children of the given entities that are of the type. */
    public Map<String, Set<MetricDisplaySummary>> findAGMetricsByType(int sessionId, AppdefEntityID[] aeids,
                                                                      AppdefEntityTypeID typeId, long begin,
                                                                      String tokens, long end, long interval,
                                                                      boolean useTransaction)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        sessionManager.authenticate(sessionId);
        // Only direct children (edge distance 1) of the given entities are taken, and an unknown
        // parent throws before any analysis runs.
        return summarize(entitiesOfType(typeId, aeids), null, begin, end);
    }

    /** The entity's problem metrics, or those of its children of type ctype; includeAll adds the others. */
    public List findProblemMetrics(int sessionID, AppdefEntityID id, AppdefEntityTypeID ctype, long begin, long end,
                                   boolean includeAll)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        // The subject is used only when includeAll is set, as the argument to
        // findEnabledMeasurements.
        AuthzSubject who = sessionManager.getSubject(sessionID);
        // Without ctype the entity itself is analyzed; with it, the entity is only the parent
        // whose direct children of that type are analyzed, and its own metrics are left out.
        AppdefEntityID[] ids = ctype == null ? new AppdefEntityID[] { id }
            : entitiesOfType(ctype, new AppdefEntityID[] { id });
        return problemMetrics(who, ids, begin, end, includeAll);
    }

    public List findProblemMetrics(int sessionID, AppdefEntityID subject, AppdefEntityID[] aeids,
                                   AppdefEntityTypeID[] ctypes, long begin, long end, boolean useCalc)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        // Delegates with no groups to the eight-argument form, which never sets includeAll.
        return findProblemMetrics(sessionID, subject, aeids, ctypes, null, begin, end, useCalc);
    }

    /** Over the entities, the children of subject of each type in ctypes, and the members of the groups. */
    public List<ProblemMetricSummary> findProblemMetrics(int sessionID, AppdefEntityID subject, AppdefEntityID[] aeids,
                                                         AppdefEntityTypeID[] ctypes, AppdefEntityID[] gids,
                                                         long begin, long end, boolean useCalc)
        throws SessionTimeoutException, SessionNotFoundException, AppdefEntityNotFoundException {
        AuthzSubject who = sessionManager.getSubject(sessionID);
        // The LinkedHashSet drops an entity reached by more than one route (listed, child of a
        // type, group member) and keeps first-seen order, so each is analyzed once.
        Set<AppdefEntityID> ids = new LinkedHashSet<AppdefEntityID>();
        if (aeids != null) {
            ids.addAll(Arrays.asList(aeids));
        }
        // Each type adds the direct children of subject; subject itself is added only if it is in
        // aeids.
        for (int i = 0; ctypes != null && i < ctypes.length; i++) {
            ids.addAll(Arrays.asList(entitiesOfType(ctypes[i], new AppdefEntityID[] { subject })));
        }
        for (int i = 0; gids != null && i < gids.length; i++) {
            // Members come from GroupMember rows by group id, and each member resource is turned
            // into an appdef id.
            for (Resource r : sessionFactory.getCurrentSession()
                     .createQuery("select gm.resource from GroupMember gm where gm.group.id = :gid", Resource.class)
                     .setParameter("gid", gids[i].getId()).list()) {
                ids.add(entityOf(r));
            }
        }
        // includeAll is false here, so only metrics with alert, over or under entries are
        // returned.
        return problemMetrics(who, ids.toArray(new AppdefEntityID[ids.size()]), begin, end, false);
    }

    public List<ProblemResourceSummary> findProblemResources(String user, long begin, long end, PageControl pc)
        throws LoginException {
        // This path looks the user up by name instead of by session; an unknown name becomes a
        // LoginException.
        AuthzSubject who = authzSubjectManager.findSubjectByName(user);
        if (who == null) {
            throw new LoginException("No user " + user);
        }
        return problemResources(who, begin, end, pc);
    }

    public List<ProblemResourceSummary> findProblemResources(int sessionId, long begin, long end, PageControl pc)
        throws SessionTimeoutException, SessionNotFoundException {
        return problemResources(sessionManager.getSubject(sessionId), begin, end, pc);
    }

    /** The viewable platforms, servers and services with problem metrics, most problems first, paged. */
    private List<ProblemResourceSummary> problemResources(AuthzSubject who, long begin, long end, PageControl pc) {
        List<ResourceType> types = new ArrayList<ResourceType>();
        // Entries 1 through 3 of AUTHZ_TYPES are looked up; resources of entry 0 and of the later
        // entries are not ranked here.
        for (int t = 1; t <= 3; t++) {
            types.add(resourceManager.getResourceTypeById(AUTHZ_TYPES[t]));
        }
        List<ProblemResourceSummary> all = new ArrayList<ProblemResourceSummary>();
        for (Integer rid : resourceManager.findAllViewableResourceIds(who, types)) {
            Resource r = resourceManager.getResourceById(rid);
            // The ids come from the resource manager itself, so analyze's existence check is
            // bypassed.
            AnalysisInfo info = analyzer.analyze(entityOf(r), begin, end);
            int alerts = 0, oob = 0;
            Set<Integer> mids = problemIds(info);
            // Counts add up over every problem metric, with over and under both counting as
            // out-of-bounds: metric 7 with 2 alerts and metric 9 with 1 over and 3 under give
            // alerts 2, oob 4 and two problem metrics.
            for (Integer mid : mids) {
                alerts += count(info.getAlertCount(mid));
                oob += count(info.getOverCount(mid)) + count(info.getUnderCount(mid));
            }
            // Resources without problem metrics are left out, so only problem resources are
            // ranked.
            if (!mids.isEmpty()) {
                all.add(new ProblemResourceSummary(entityOf(r), r.getName(), mids.size(), alerts, oob));
            }
        }
        // Highest getTotal first, with ties broken by ascending name so the order repeats from
        // page to page.
        all.sort(Comparator.comparingInt(ProblemResourceSummary::getTotal).reversed()
                     .thenComparing(ProblemResourceSummary::getName));
        // Page numbers start at 0: with 25 rows, page size 10 and page number 2, from is 20 and to
        // is 25, while page 3 gives an empty page; no PageControl or a size of 0 or less returns
        // every row.
        int from = 0, to = all.size();
        if (pc != null && pc.getPagesize() > 0) {
            from = Math.min(to, pc.getPagenum() * pc.getPagesize());
            to = Math.min(to, from + pc.getPagesize());
        }
        // The second argument is the full row count, not the size of the page.
        return new PageList<ProblemResourceSummary>(all.subList(from, to), all.size());
    }

    /**
     * Rows come in entity order and, within an entity, by ascending metric id; metrics added by
     * includeAll get zero counts because count maps a missing ProblemCount to 0.
     */
    private List<ProblemMetricSummary> problemMetrics(AuthzSubject who, AppdefEntityID[] ids, long begin, long end,
                                                      boolean includeAll)
        throws AppdefEntityNotFoundException {
        List<ProblemMetricSummary> list = new ArrayList<ProblemMetricSummary>();
        for (AppdefEntityID aid : ids) {
            AnalysisInfo info = analyze(aid, begin, end);
            // problemIds returns a fresh TreeSet, so the enabled measurement ids added below stay
            // sorted and deduplicated without touching info.
            Collection<Integer> mids = problemIds(info);
            if (includeAll) {
                for (Measurement m : measurementManager.findEnabledMeasurements(who, aid, null)) {
                    mids.add(m.getId());
                }
            }
            for (Integer mid : mids) {
                // Each metric id takes one getMeasurement lookup to reach its template's id and
                // name.
                MeasurementTemplate t = measurementManager.getMeasurement(mid).getTemplate();
                list.add(new ProblemMetricSummary(aid, mid, t.getId(), t.getName(), count(info.getAlertCount(mid)),
                                                  count(info.getOverCount(mid)), count(info.getUnderCount(mid))));
            }
        }
        return list;
    }

    /** One summary per template of the entities' problem metrics, by template category. */
    private Map<String, Set<MetricDisplaySummary>> summarize(AppdefEntityID[] aeids, List<Integer> tids, long begin,
                                                             long end)
        throws AppdefEntityNotFoundException {
        // Keyed by template id, so the same template on several entities merges into one summary,
        // kept in first-seen order.
        Map<Integer, MetricDisplaySummary> byTemplate = new LinkedHashMap<Integer, MetricDisplaySummary>();
        // Per template, the running weighted sum at index 0 and the total weight at index 1; the
        // summary stores only the resulting average.
        Map<Integer, double[]> avgSums = new HashMap<Integer, double[]>();
        for (AppdefEntityID aid : aeids) {
            AnalysisInfo info = analyze(aid, begin, end);
            for (Integer mid : problemIds(info)) {
                MeasurementTemplate t = measurementManager.getMeasurement(mid).getTemplate();
                // Metrics outside tids are skipped before any summary is created, so filtered
                // templates never appear.
                if (tids != null && !tids.contains(t.getId())) {
                    continue;
                }
                MetricDisplaySummary s = byTemplate.get(t.getId());
                if (s == null) {
                    s = new MetricDisplaySummary();
                    s.setTemplateId(t.getId());
                    s.setLabel(t.getName());
                    s.setUnits(t.getUnits());
                    s.setCategory(t.getCategory());
                    s.setBeginTimeFrame(begin);
                    s.setEndTimeFrame(end);
                    byTemplate.put(t.getId(), s);
                    avgSums.put(t.getId(), new double[2]);
                }
                // Counts accumulate across entities, and over and under both add to oob.
                s.setAlertCount(s.getAlertCount() + count(info.getAlertCount(mid)));
                s.setOobCount(s.getOobCount() + count(info.getOverCount(mid)) + count(info.getUnderCount(mid)));
                // Without data, min, max and average stay as they are while the counts still grow.
                double[] d = info.getData(mid);
                if (d != null) {
                    // d[0] feeds the minimum and d[2] the maximum; the first data seen sets them,
                    // since both start null.
                    s.setMinMetric(s.getMinMetric() == null ? d[0] : Math.min(s.getMinMetric(), d[0]));
                    s.setMaxMetric(s.getMaxMetric() == null ? d[2] : Math.max(s.getMaxMetric(), d[2]));
                    double[] sums = avgSums.get(t.getId());
                    // The average is weighted by d[3]: d[1]=4 with weight 10, then d[1]=6 with
                    // weight 30, give sums 220 and 40 and an average of 5.5.
                    sums[0] += d[1] * d[3];
                    sums[1] += d[3];
                    s.setAvgMetric(sums[0] / sums[1]);
                }
            }
        }
        // Summaries are regrouped by category in first-seen order; the sets hold the same summary
        // objects as byTemplate.
        Map<String, Set<MetricDisplaySummary>> result = new LinkedHashMap<String, Set<MetricDisplaySummary>>();
        for (MetricDisplaySummary s : byTemplate.values()) {
            result.computeIfAbsent(s.getCategory(), k -> new LinkedHashSet<MetricDisplaySummary>()).add(s);
        }
        return result;
    }

    /**
     * Checks that the entity exists first, so a missing id fails with
     * AppdefEntityNotFoundException instead of reaching the analyzer.
     */
    private AnalysisInfo analyze(AppdefEntityID aid, long begin, long end) throws AppdefEntityNotFoundException {
        if (resourceManager.findResource(aid) == null) {
            throw new AppdefEntityNotFoundException("No entity " + aid);
        }
        return analyzer.analyze(aid, begin, end);
    }

    /** The entities of the type, among the children of the parents when parents are given. */
    private AppdefEntityID[] entitiesOfType(AppdefEntityTypeID typeId, AppdefEntityID[] parents)
        throws AppdefEntityNotFoundException {
        List<Resource> candidates = new ArrayList<Resource>();
        // Without parents, every resource of the mapped authz type is loaded, ordered by id.
        if (parents == null) {
            candidates.addAll(sessionFactory.getCurrentSession()
                .createQuery("from Resource r where r.resourceType.id = :rt order by r.id", Resource.class)
                .setParameter("rt", AUTHZ_TYPES[typeId.getType()]).list());
        } else {
            for (AppdefEntityID parent : parents) {
                Resource p = resourceManager.findResource(parent);
                // A missing parent aborts the whole lookup.
                if (p == null) {
                    throw new AppdefEntityNotFoundException("No entity " + parent);
                }
                // Only edges of distance 1 from the parent's resource id are followed; the native
                // query returns bare ids, so each is read through Number.
                for (Object child : sessionFactory.getCurrentSession().createNativeQuery(
                         "SELECT TO_ID FROM EAM_RESOURCE_EDGE WHERE FROM_ID = ? AND DISTANCE = 1")
                         .setParameter(1, p.getId()).list()) {
                    candidates.add(resourceManager.getResourceById(((Number) child).intValue()));
                }
            }
        }
        List<AppdefEntityID> ids = new ArrayList<AppdefEntityID>();
        for (Resource r : candidates) {
            // Candidates are filtered on authz type and on the prototype's instance id equalling
            // typeId's id; a resource without a type or prototype is dropped, and a child reached
            // from two parents appears twice.
            if (r.getResourceType() != null && r.getResourceType().getId() == AUTHZ_TYPES[typeId.getType()]
                && r.getPrototype() != null && typeId.getId().equals(r.getPrototype().getInstanceId())) {
                ids.add(entityOf(r));
            }
        }
        return ids.toArray(new AppdefEntityID[ids.size()]);
    }

    private static AppdefEntityID entityOf(Resource r) {
        return new AppdefEntityID(r.getResourceType().getAppdefType(), r.getInstanceId());
    }

    /**
     * Union of the alert, over and under map keys, sorted ascending, so a metric present in
     * several maps appears once.
     */
    private static Set<Integer> problemIds(AnalysisInfo info) {
        Set<Integer> mids = new TreeSet<Integer>();
        mids.addAll(info.getAlertMap().keySet());
        mids.addAll(info.getOverMap().keySet());
        mids.addAll(info.getUnderMap().keySet());
        return mids;
    }

    /**
     * A metric absent from one of the maps has no ProblemCount there, which counts as 0.
     */
    private static int count(ProblemCount pc) {
        return pc == null ? 0 : pc.getCount();
    }
}
