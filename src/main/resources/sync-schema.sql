create table if not exists local_filesystem (
    file_path text primary key,
    file_last_modified integer,
    file_size integer
);

create table if not exists remote_filesystem (
    file_path text primary key,
    file_source text,
    file_last_modified integer,
    file_size integer
);

create table if not exists reference_filesystem (
    file_path text primary key,
    file_last_modified integer,
    file_size integer
);

create table if not exists deleted_files (
    item_index integer primary key,
    processed integer,
    file_path text,
    file_source text
);

create table if not exists placeholders (
    file_path text primary key
);

create view if not exists locally_modified_files as
    select file_path, file_last_modified, file_size from local_filesystem l
    where not exists (select 1 from reference_filesystem r where r.file_path = l.file_path
        and r.file_size = l.file_size and r.file_last_modified / 1000 = l.file_last_modified / 1000);

create view if not exists remotely_modified_files as
    select file_path, file_source, file_last_modified, file_size from remote_filesystem m
    where not exists (select 1 from reference_filesystem r where r.file_path = m.file_path
        and r.file_size = m.file_size and r.file_last_modified / 1000 = m.file_last_modified / 1000);

create view if not exists locally_deleted_files as
    select file_path, file_source, file_last_modified, file_size from remote_filesystem
    where file_path in (select file_path from reference_filesystem)
        and file_path not in (select file_path from local_filesystem);

create view if not exists remotely_deleted_files as
    select item_index, file_path from deleted_files
    where processed = 0 and file_path in (select file_path from reference_filesystem);
