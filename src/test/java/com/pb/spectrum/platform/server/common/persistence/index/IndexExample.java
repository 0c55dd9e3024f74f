/*
 * Drives the index module end to end in one run. It uses IndexManagerImpl to register, persist,
 * search, count, aggregate and remove an annotated Person type, then Client templates with
 * write-alias rollover, then snapshot and restore through the IndexSnapshotManager MBean. It ends
 * with a Hazelcast-backed cache of the PersistentIndex type that writes to and reads from the
 * index. The steps depend on their order: the index is unregistered and registered again before
 * the snapshot section, and the Hazelcast member and the node are stopped only at the end.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Field;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.api.persistence.index.search.Aggregation;
import com.pb.spectrum.api.persistence.index.search.AggregationsSearch;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.common.cache.hazelcast.AbstractCacheTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.RolloverSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.TemplateSettings;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.context.ApplicationContext;

/**
 * Runs each job of the module once against an OpenSearch node in this JVM and prints what it returns.
 */
public class IndexExample {

    @Document(indexName = "example-people")
    public static class Person implements Serializable {
        @Id
        public String id;
        @Field(type = "keyword")
        public String name;
        @Field
        public int age;
        @Field(type = "nested", fieldClass = Address.class)
        public List<Address> addresses;

        public Person() {
        }

        /**
         * Each city becomes one Address; with no cities the list is empty rather than null.
         */
        Person(String id, String name, int age, String... cities) {
            this.id = id;
            this.name = name;
            this.age = age;
            this.addresses = Arrays.stream(cities).map(Address::new).toList();
        }

        @Override
        public String toString() {
            return "Person[" + id + ", " + name + ", " + age + ", " + addresses + "]";
        }
    }

    public static class Address implements Serializable {
        @Field(type = "keyword")
        public String city;

        public Address() {
        }

        Address(String city) {
            this.city = city;
        }

        @Override
        public String toString() {
            return city;
        }
    }

    public static void main(String[] args) throws Exception {
        ApplicationContext context = LocalIndexServer.context();
        IndexManagerImpl indexManager = context.getBean(IndexManagerImpl.class);
        Client client = context.getBean(Client.class);

        // IndexManagerImpl
        indexManager.registerIndex(Person.class);
        // After registration the index named in @Document should exist on the node.
        print("registerIndex: index exists", client.indexExists("example-people"));
        Person withoutId = new Person(null, "Ann", 31, "Troy");
        // persist fills the null id in on the passed object itself, so the generated id is read
        // back from the same instance.
        indexManager.persist(withoutId, true);
        print("persist: generated id", withoutId.id);
        // Three documents in one call; one has no cities, so its nested list is empty.
        indexManager.persistList(List.of(new Person("p1", "Bob", 45, "Albany", "Utica"),
                new Person("p2", "Cy", 28), new Person("p3", "Di", 52, "Ithaca")), true);
        print("persistList, then find p1", indexManager.find(Person.class, "p1"));
        // From 1 with size 2 skips one hit and returns at most two, so this prints two of the four
        // stored people; which two depends on the node's hit order.
        Search page = LocalIndexServer.matchAll();
        page.setFrom(1L);
        page.setSize(2L);
        print("search from 1 size 2", indexManager.search(Person.class, page));
        // count takes a bare query rather than a Search; all four documents match.
        print("count", indexManager.count(Person.class, QueryBuilder.builder().matchAll().build()));
        // Each aggregation is keyed by a caller-chosen name, and aggregate stores the response
        // node back on its Aggregation, so the result is read from the same object afterwards.
        // With ages 31, 45, 28 and 52, the max node holds 52.0.
        AggregationsSearch aggregations = new AggregationsSearch().addAggregation("oldest", new Aggregation("max", "age"));
        indexManager.aggregate(Person.class, aggregations);
        print("aggregate max(age)", aggregations.getAggs().get("oldest").getResult());
        indexManager.remove(Person.class, "p1", true);
        // find gives null for an id no longer stored.
        print("remove p1, then find p1", indexManager.find(Person.class, "p1"));
        // Deletes every remaining document and prints how many were deleted: three, once p1 is
        // gone.
        print("removeBulk: deleted", indexManager.removeBulk(Person.class, LocalIndexServer.matchAll(), true));
        indexManager.unregisterIndex(Person.class);
        print("unregisterIndex: index exists", client.indexExists("example-people"));

        // Client
        TemplateSettings template = new TemplateSettings(1, 0);
        template.setIndexPatterns("example-logs-*");
        client.createTemplate("example-logs", template);
        print("createTemplate, templateExists", client.templateExists("example-logs"));
        // Creates the first generation with example-logs as its write alias; the one document
        // persisted through the alias meets the one-document limit, so rollover prints true.
        client.createIndex("example-logs-000001", "example-logs", true);
        client.persist("example-logs", "1", Map.of("message", "hello"), true);
        print("createIndex with write alias, rollover at 1 doc", client.rollover("example-logs",
                new RolloverSettings().setMaxDocs(1L)));

        // SnapshotManagerImpl over JMX
        indexManager.registerIndex(Person.class);
        indexManager.persist(new Person("p4", "Ed", 39, "Rome"), true);
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        // Snapshots were enabled when LocalIndexServer.context loaded the Spring context, which
        // this section relies on.
        ObjectName snapshotManager = new ObjectName("com.pb.spectrum.platform.common:manager=IndexSnapshotManager");
        // Null params and signature invoke the no-argument operation.
        mbeanServer.invoke(snapshotManager, "takeSnapshot", null, null);
        indexManager.remove(Person.class, "p4", true);
        // p4 is removed after the snapshot, so find prints null here and the restore below brings
        // it back.
        print("takeSnapshot, remove p4, then find p4", indexManager.find(Person.class, "p4"));
        mbeanServer.invoke(snapshotManager, "restoreSnapshot", null, null);
        print("restoreSnapshot, then find p4", indexManager.find(Person.class, "p4"));
        print("State", mbeanServer.getAttribute(snapshotManager, "State"));

        // Cache through the index
        HazelcastInstance hazelcast = LocalIndexServer.hazelcast();
        // The cache named people keeps its entries in the Hazelcast map example-cache and, as the
        // later find shows, writes Person documents to the index.
        EntityCache<String, Person> cache = AbstractCacheTypeFactory.getCacheTypeFactory(CacheType.PersistentIndex)
                .createCache("example", "people", "example-cache", Person.class, new EntityCacheConfiguration(),
                        hazelcast);
        // The lock taken here is released by putAndUnlock, which also writes p5 to the index.
        cache.lockAndGet("p5");
        cache.putAndUnlock(new Person("p5", "Flo", 23, "Oslo"));
        print("putAndUnlock, then find p5 in the index", indexManager.find(Person.class, "p5"));
        // Evicting the map drops the in-memory copy, so the next get has to load p5 from the
        // index.
        hazelcast.getMap("example-cache").evictAll();
        print("evict, then get p5 (read from the index)", cache.get("p5"));
        // remove returns the removed value, and the following find shows it gone from the index
        // too.
        print("remove p5", cache.remove("p5"));
        print("find p5 in the index", indexManager.find(Person.class, "p5"));

        // Stops the member, then the context and node; LocalIndexServer's shutdown hook would
        // otherwise close the node at JVM exit.
        hazelcast.shutdown();
        LocalIndexServer.stop();
    }

    private static void print(String job, Object result) {
        System.out.println(">> " + job + ": " + result);
    }
}
