#!/usr/bin/env bash
# Starts the app's backend on loopback: PostgreSQL, then parse-server with its LiveQuery server.
set -e
cd "$(dirname "$0")"
read -r ver cluster _ < <(pg_lsclusters -h | head -1)
pg_ctlcluster "$ver" "$cluster" start >/dev/null 2>&1 || true
psql_do() { runuser -u postgres -- psql -qtAc "$1"; }
[ "$(psql_do "SELECT 1 FROM pg_roles WHERE rolname='rapidlove'")" = 1 ] ||
  psql_do "CREATE ROLE rapidlove LOGIN SUPERUSER PASSWORD 'rapidlove'"
[ "$(psql_do "SELECT 1 FROM pg_database WHERE datname='rapidlove'")" = 1 ] ||
  psql_do "CREATE DATABASE rapidlove OWNER rapidlove"
[ -d node_modules ] || npm ci --no-audit --no-fund
curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
nohup npx parse-server config.json > parse-server.log 2>&1 &
for _ in $(seq 60); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
  sleep 1
done
cat parse-server.log; exit 1
