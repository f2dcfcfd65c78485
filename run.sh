#!/usr/bin/env bash
# ./run.sh test   builds the service and passes its tests
# ./run.sh start  starts the service on http://localhost:8080
# Both first install PostgreSQL where it is missing, start it and create the database, and start
# the E-IMZO stand-in (stubs/eimzo) on port 9090.
set -euo pipefail
cd "$(dirname "$0")"
DB=oneidoauth

start_postgres() {
    if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
        apt-get update
        DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
    fi
    local version
    version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
    pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main
    # pg_ctlcluster runs the server as the postgres user, not as root
    pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start
    for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
    local sql="psql -v ON_ERROR_STOP=1 -tAc"
    if [ "$(su postgres -c "$sql \"select 1 from pg_roles where rolname = '$DB'\"")" != 1 ]; then
        su postgres -c "$sql \"create role $DB login password '$DB'\""
    fi
    if [ "$(su postgres -c "$sql \"select 1 from pg_database where datname = '$DB'\"")" != 1 ]; then
        su postgres -c "createdb -O $DB $DB"
    fi
}

start_eimzo_stub() {
    if (exec 3<>/dev/tcp/127.0.0.1/9090) 2>/dev/null; then
        return
    fi
    mvn -q -B -f stubs/eimzo/pom.xml package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    nohup java -cp "stubs/eimzo/target/classes:$(cat stubs/eimzo/target/classpath.txt)" stub.EimzoStub 9090 \
        > stubs/eimzo/target/stub.log 2>&1 &
    for _ in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/9090) 2>/dev/null && return; sleep 1; done
    echo "the E-IMZO stand-in did not start: see stubs/eimzo/target/stub.log" >&2
    exit 1
}

case "${1:-}" in
    test)
        start_postgres
        start_eimzo_stub
        mvn -B test
        ;;
    start)
        start_postgres
        start_eimzo_stub
        mvn -B spring-boot:run
        ;;
    *)
        echo "usage: $0 test|start" >&2
        exit 2
        ;;
esac
