-- The program's metadata tables (Oracle SQL). Create them with com.ibm.bds.db.RunSQL (README).

-- The data sources a project can be made from, each with its attribute info table
-- (laid out as chrn_attr_info, project_id 0).
create table summary_tables (
  table_name      varchar2(128) not null primary key,
  attr_info_table varchar2(128) not null,
  description     varchar2(254)
);

-- The next project id (one row).
create table next_ids (
  next_proj_id number(10) not null
);
insert into next_ids (next_proj_id) values (1);

create table project_info (
  project_id    number(10) not null primary key,
  project_name  varchar2(64) not null,
  project_desc  varchar2(254),
  project_type  number(1) not null,
  project_owner varchar2(64) not null,
  acct_sum_tbl  varchar2(128),
  attr_info_tab varchar2(128),
  mbase_ext     varchar2(64)
);

-- The attributes of each project's data: type C (categorical) or N (numeric); flags Y/N.
create table chrn_attr_info (
  project_id     number(10) not null,
  chrn_attr      varchar2(128) not null,
  chrn_attr_desc varchar2(254),
  chrn_attr_type char(1),
  pred_attr      char(1),
  prod_selector  char(1),
  group_selector char(1),
  attr_hidden    char(1),
  displayable    char(1)
);

-- The population categories chosen for a view.
create table pop_sub_rule_info (
  project_id number(10) not null,
  rule_id    number(10) not null,
  rule_type  number(10) not null,
  grp_name   varchar2(128),
  cust_view  varchar2(128),
  grp_value  varchar2(254)
);

-- A project's data-preparation rules: value old_value (null: missing) of column chrn_attr
-- becomes new_value, applied in rule_id order when the project's data is refreshed.
create table dprep_rule_info (
  project_id number(10) not null,
  rule_id    number(10) not null,
  chrn_attr  varchar2(128) not null,
  old_value  varchar2(254),
  new_value  varchar2(254)
);

create table proj_mod_info (
  project_id number(10) not null,
  model_name varchar2(128),
  model_type varchar2(64)
);

create table proj_score_info (
  project_id  number(10) not null,
  score_table varchar2(128),
  model_name  varchar2(128)
);

-- A project's views (DEFAULT<project_id> ...) with the score column and its cutoff.
create table cust_view_info (
  project_id     number(10) not null,
  view_name      varchar2(128) not null,
  pred_attr      varchar2(128),
  pred_attr_coff number
);

-- The campaign settings saved for a view: the assumed attrition rate (the calibration reads it).
create table camp_assum_info (
  project_id number(10) not null,
  view_name  varchar2(128) not null,
  arr_value  number
);
