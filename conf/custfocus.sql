-- The attrition cutoff pages on the sample data (run once project 1 is made from CUST_SAMPLE):
-- the attributes on the chart (all but the key and the scores), the test table SAVE_SUM1 (the
-- customers as they were, with their history) and the campaign's assumed attrition rate for
-- the default view.
update chrn_attr_info set attr_hidden = 'N', displayable = 'Y' where project_id = 1;
update chrn_attr_info set attr_hidden = 'Y'
  where project_id = 1 and chrn_attr in ('CUST_ID', 'BDA_SCORE_CHURN', 'BDA_SCORE_SPEND');
create table SAVE_SUM1 as select * from CUST_SAMPLE;
insert into camp_assum_info (project_id, view_name, arr_value) values (1, 'DEFAULT1', 0.2);
commit;
