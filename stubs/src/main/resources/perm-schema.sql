-- Stand-in for the host platform's database: the tables of the entities the plug-ins work on,
-- and the host's own data that the stand-in services answer from. Run once, on first use.

-- entities the plug-ins delete or save (columns named by the fields the code uses)
create table perm_userrole_multype (id varchar(36) primary key, user_id bigint, itemclasstypefield varchar(50), itemclass_id bigint);
create table perm_userbizrole (id bigint primary key, user_id bigint);
create table perm_usrgrprole (id bigint primary key, usrgrpid_id bigint, dimtype varchar(50), dimid_id bigint);
create table perm_direct_disperm (id varchar(36) primary key, user_id bigint, dimtype varchar(50), dimid_id bigint, bizapp_id varchar(36));
-- entity perm_userpermdetail: id is fentryid, fid points at the header row in t_perm_userperm
create table t_perm_userpermdetail (fentryid varchar(36) primary key, fid varchar(36), user_id bigint, bizapp_id varchar(36),
    entitytype_id varchar(80), permitem_id varchar(36), dimtype varchar(50), dimid_id bigint, includesub boolean);
create table t_perm_userperm (fid varchar(36) primary key, fuserid bigint, forgid bigint, fisincludesuborg char(1), fdimtype varchar(80));
create table perm_admingroupapp (id bigint primary key, usergroup_id bigint, app varchar(36));
create table perm_admingroupbizunit (id bigint primary key, usergroup_id bigint, org_id bigint);

-- users, orgs, apps, business objects and permission items
create table bos_user (id bigint primary key, number varchar(50), truename varchar(100));
create table bos_org (id bigint primary key, number varchar(50), name varchar(100));
create table perm_app (id varchar(36) primary key, number varchar(50), name varchar(100));
create table perm_entity (number varchar(80) primary key, name varchar(100), controlfunction boolean, emptyobject boolean, dimension varchar(50));
create table perm_permitem (id varchar(36) primary key, number varchar(50), name varchar(100));
-- control types: dimtype DIM_ORG has number bos_org, the entity whose rows are its objects
create table perm_ctrltype (dimtype varchar(50) primary key, number varchar(80), name varchar(100));
-- the app / business object / permission item combinations that exist for a control type
create table perm_ctrltype_item (dimtype varchar(50), appnumber varchar(50), entitynumber varchar(80), permitemnumber varchar(50));

-- admin groups, their members and the admin schemes
create table perm_adminscheme (id bigint primary key, number varchar(50), enable boolean);
create table perm_admingroup (id bigint primary key, number varchar(50), name varchar(100), parent bigint, adminscheme bigint);
create table perm_admingroup_user (usergroup_id bigint, user_id bigint);

-- the administrator's own range: a null user_id means all users, a null dim_id all objects of the type
create table perm_admin_user (admin_id bigint, user_id bigint);
create table perm_admin_app (admin_id bigint, app_id varchar(36));
create table perm_admin_dim (admin_id bigint, dimtype varchar(50), dim_id bigint);

-- the permission log the after-save and after-delete services write
create table perm_log (id bigint auto_increment primary key, formnum varchar(80), busitype varchar(80), op varchar(50),
    opbtn varchar(50), appid varchar(36), interfacemethod varchar(200), users varchar(2000));
