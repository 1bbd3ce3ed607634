-- The attrition cutoff pages on the sample data (run once project 1 is made from CUST_SAMPLE):
-- the test table SAVE_SUM1 (the customers as they were, with their history) and the
-- campaign's assumed attrition rate for the default view.
create table SAVE_SUM1 as select * from CUST_SAMPLE;
insert into camp_assum_info (project_id, view_name, arr_value) values (1, 'DEFAULT1', 0.2);
commit;
